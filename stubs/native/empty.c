/* Stand-in for the recorder's native libraries (live-openh264, QuCore-ThirdParty, QuCore):
 * an empty shared library per name, so that System.loadLibrary finds them on the JVM. */
void stub_native_library(void) {}
