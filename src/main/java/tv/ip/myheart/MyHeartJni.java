/*
 * Loads the native library once when the class is loaded. It picks the build from the CPU family
 * and feature bits reported by CheckCpu and records any load failure in global_failure.
 * getInstance and the constructor keep one shared reference, and testjni is the only native method
 * declared.
 */
package tv.ip.myheart;

import android.util.Log;

import tv.ip.myheart.core.CheckCpu;

public class MyHeartJni {

    private static MyHeartJni mMyHeartJni = null;
    private static String TAG = "MyHeartJni";
    /**
     * Set to 1 by any failure in the static block and never reset. It also stays 0 on families
     * that load no library, so 0 alone does not prove a library was loaded.
     */
    public static int global_failure = 0;

    static {

        // Stays -1 when CheckCpu fails, so none of the family branches below runs.
        int lcpu_family = -1;
        int lcpu_features = 0;

        try {
			/* ASK THE CHECKCPU lib about CPU FEATURES */
            CheckCpu cpu = new CheckCpu();
            lcpu_family = cpu.getcpufamily();
            lcpu_features = cpu.getcpufeatures();

        } catch (UnsatisfiedLinkError ule_checkcpu) {
            Log.e(TAG,
                    "native library is missing // re-install the application...");
            ule_checkcpu.printStackTrace();
            global_failure = 1;

        } catch (Exception e_checkcpu) {
            Log.e(TAG, "problem loading checkcpu.so?");
            e_checkcpu.printStackTrace();
            global_failure = 1;
        }

		/* ARM CPU FEATURES */
        if (lcpu_family == 1) {
            Log.i(TAG, "CPU feature: " + lcpu_features);

            int has_arm_v7 = lcpu_features & 1;
            if (has_arm_v7 == 1) {
                Log.i(TAG, "CPU feature: ANDROID_CPU_ARM_FEATURE_ARMv7");
            }

            int has_arm_vfpv3 = lcpu_features & 2;
            if (has_arm_vfpv3 == 2) {
                Log.i(TAG, "CPU feature: ANDROID_CPU_ARM_FEATURE_VFPv3");
            }

            int has_arm_neon = lcpu_features & 4;
            if (has_arm_neon == 4) {
                Log.i(TAG, "CPU feature: ANDROID_CPU_ARM_FEATURE_NEON");
            }

            try {
                if (has_arm_v7 == 1) { // armeabi-v7a
                    if (has_arm_neon == 4) {
                        Log.d(TAG, "loadLibrary: myheart-v7a-neon");
                        System.loadLibrary("myheart-v7a-neon");
                    } else {
                        Log.d(TAG, "loadLibrary: myheart-v7a");
                        System.loadLibrary("myheart-v7a");
                    }
                } else {
                    Log.e(TAG, "Not armv7a");
                }
            } catch (UnsatisfiedLinkError ule) {
                Log.e(TAG,
                        "native library is missing // re-install the application...");
                ule.printStackTrace();
                global_failure = 1;

            } catch (Exception e) {
                Log.e(TAG, "problem loading arm myheart?");
                e.printStackTrace();
                global_failure = 1;
            }

        } else if (lcpu_family == 2) {
            Log.i(TAG, "CPU feature: " + lcpu_features);

            int has_x86_SSSE3 = lcpu_features & 1;
            if (has_x86_SSSE3 == 1) {
                Log.i(TAG, "CPU feature: ANDROID_CPU_X86_FEATURE_SSSE3");
            }

            int has_x86_POPCNT = lcpu_features & 2;
            if (has_x86_POPCNT == 2) {
                Log.i(TAG, "CPU feature: ANDROID_CPU_X86_FEATURE_POPCNT");
            }

            int has_x86_MOVBE = lcpu_features & 4;
            if (has_x86_MOVBE == 4) {
                Log.i(TAG, "CPU feature: ANDROID_CPU_X86_FEATURE_MOVBE");
            }

		} else if (lcpu_family == 4) {
			Log.i(TAG, "CPU feature: " + lcpu_features);

			int has_arm_v7 = lcpu_features & 1;
			if (has_arm_v7 == 1) {
				Log.i(TAG, "CPU feature: ANDROID_CPU_ARM_FEATURE_ARMv7");
			}

			int has_arm_vfpv3 = lcpu_features & 2;
			if (has_arm_vfpv3 == 2) {
				Log.i(TAG, "CPU feature: ANDROID_CPU_ARM_FEATURE_VFPv3");
			}

			int has_arm_neon = lcpu_features & 4;
			if (has_arm_neon == 4) {
				Log.i(TAG, "CPU feature: ANDROID_CPU_ARM_FEATURE_NEON");
			}
		}
    }

    public static MyHeartJni getInstance() {
        // getInstance does not store the new object itself; the constructor does, so any direct
        // new MyHeartJni() also replaces the shared reference.
        if (mMyHeartJni != null) {
            return mMyHeartJni;
        }
        return new MyHeartJni();
    }

    public MyHeartJni() {
        mMyHeartJni = this;
    }

    /***********************************************************************************************
     *
     * jni interface for test
     * 
     */
    public native String testjni(String test);
}
