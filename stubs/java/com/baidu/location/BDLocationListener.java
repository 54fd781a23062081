// Stand-in for the Baidu location SDK (com.baidu.location): the callback through which a
// LocationClient hands each location result to its registered listeners.
package com.baidu.location;

public interface BDLocationListener {
    void onReceiveLocation(BDLocation location);
}
