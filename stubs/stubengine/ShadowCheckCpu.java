// Stand-in for the native checkcpu library under Robolectric: a shadow of
// tv.ip.myheart.core.CheckCpu (applied by src/test/resources/robolectric.properties) that reports
// the host's CPU family and feature bits, with the NDK cpu-features codes, from os.arch and
// /proc/cpuinfo, and loads no library.
package stubengine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import tv.ip.myheart.core.CheckCpu;

@Implements(CheckCpu.class)
public class ShadowCheckCpu {

    private static final int FAMILY_ARM = 1;
    private static final int FAMILY_X86 = 2;
    private static final int FAMILY_ARM64 = 4;
    private static final int FAMILY_X86_64 = 5;

    @Implementation
    protected static void __staticInitializer__() {
        // no native library to load
    }

    @Implementation
    protected int getcpufamily() {
        String arch = System.getProperty("os.arch", "").toLowerCase(Locale.ROOT);
        if (arch.equals("aarch64") || arch.equals("arm64")) {
            return FAMILY_ARM64;
        } else if (arch.startsWith("arm")) {
            return FAMILY_ARM;
        } else if (arch.equals("amd64") || arch.equals("x86_64")) {
            return FAMILY_X86_64;
        } else if (arch.equals("x86") || arch.matches("i[3-6]86")) {
            return FAMILY_X86;
        }
        return 0;
    }

    /** x86: 1 SSSE3, 2 POPCNT, 4 MOVBE; ARM: 1 ARMv7, 2 VFPv3, 4 NEON; ARM64: 1 FP, 2 ASIMD, 4 AES. */
    @Implementation
    protected int getcpufeatures() {
        Set<String> flags = cpuFlags();
        switch (getcpufamily()) {
            case FAMILY_X86:
            case FAMILY_X86_64:
                return bit(flags, "ssse3", 1) | bit(flags, "popcnt", 2) | bit(flags, "movbe", 4);
            case FAMILY_ARM:
                return 1 | bit(flags, "vfpv3", 2) | bit(flags, "neon", 4);
            case FAMILY_ARM64:
                return bit(flags, "fp", 1) | bit(flags, "asimd", 2) | bit(flags, "aes", 4);
            default:
                return 0;
        }
    }

    private static int bit(Set<String> flags, String name, int value) {
        return flags.contains(name) ? value : 0;
    }

    /** The words of the first "flags" (x86) or "Features" (ARM) line of /proc/cpuinfo. */
    private static Set<String> cpuFlags() {
        Set<String> flags = new HashSet<>();
        try {
            for (String line : Files.readAllLines(Paths.get("/proc/cpuinfo"), StandardCharsets.UTF_8)) {
                String lower = line.toLowerCase(Locale.ROOT);
                if ((lower.startsWith("flags") || lower.startsWith("features")) && line.contains(":")) {
                    flags.addAll(Arrays.asList(lower.substring(lower.indexOf(':') + 1).trim().split("\\s+")));
                    break;
                }
            }
        } catch (IOException e) {
            // no cpuinfo: no features
        }
        return flags;
    }
}
