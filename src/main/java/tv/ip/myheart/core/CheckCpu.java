package tv.ip.myheart.core;

/**
 * Asks the native checkcpu library for the CPU family and feature bits, with the codes of the
 * NDK's cpu-features (family 1 ARM, 2 x86, 4 ARM64, 5 x86_64; features bit 1 ARMv7 or SSSE3,
 * bit 2 VFPv3 or POPCNT, bit 4 NEON or MOVBE). Loading the class throws UnsatisfiedLinkError
 * when the library is missing.
 */
public class CheckCpu {

    static {
        System.loadLibrary("checkcpu");
    }

    public native int getcpufamily();

    public native int getcpufeatures();
}
