// Stand-in for the Baidu navigation SDK (com.baidu.navisdk): holds the listener type through
// which the navigation engine reports the progress of its initialisation.
package com.baidu.navisdk;

public class BNaviEngineManager {
    public interface NaviEngineInitListener {
        void engineInitStart();

        void engineInitSuccess();

        void engineInitFail();
    }
}
