/*
 * Converts a set of protocol numbers to and from comma-separated text. For example, a TreeSet {47,
 * 340} joins to "47,340", and decoding that text gives back a sorted TreeSet.
 */
package ovh.vaatigames.vaaticon.utils;

import com.viaversion.viaversion.api.protocol.version.ProtocolVersion;

import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

public class ObjectDB {
    public static String join(Set<Integer> set){
    return set.stream()
        .map(Object::toString)
        .collect(Collectors.joining(","));
    }

    public static Set<Integer> decode(String str){
        VaatiLogger.debug("String to Decode" + str, "version");
        Set<Integer> set = new TreeSet<>();
        String[] parts = str.split(",");
        VaatiLogger.debug("Array Decoded" + Arrays.toString(parts), "version");
        for (String part : parts) {
            VaatiLogger.debug(part, "version");
            ProtocolVersion.getClosest(part);
            // Each part must be plain digits; a part such as " 47" or "abc" throws
            // NumberFormatException out of decode.
            set.add(Integer.valueOf(part));
        }
        return set;
    }
}
