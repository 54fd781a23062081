// Stand-in for the android-serialport-api library (android_serialport_api): its obfuscated
// helper class `a`. The app only declares a field of this type and never uses it, so it has no
// members.
package android_serialport_api;

public class a {
}
