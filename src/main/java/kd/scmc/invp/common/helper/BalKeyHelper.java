/*
 * Turns a set of dimension values into a fixed-length key by writing the non-default values as
 * "name:value," pairs and hashing the text with SHA-256, Base64-encoded. Both overloads build the
 * same text format and share the default-value check and the hashing step. A key built from a Row
 * and one built from a Map only match if the columns arrive in the same order, since only the Map
 * version sorts its keys.
 */
package kd.scmc.invp.common.helper;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;

import org.apache.commons.lang3.StringUtils;

public class BalKeyHelper {

    /**
     * Columns are used in the caller's list order, so the same values in a different order give a
     * different key. Columns whose value counts as a default are left out.
     */
    static String calKeyStr(Row row, List<String> keyCols) {
        StringBuilder sb = new StringBuilder();
        for (String keyCol : keyCols) {
            Object value = row.get(keyCol);
            if (isDbDefaultValue(value)) {
                continue;
            }
            sb.append(keyCol).append(':').append(value).append(',');
        }
        return getKeyStr(sb.toString());
    }

    public static String calKeyStr(Map<String, Object> dimensionMap) {
        StringBuilder sb = new StringBuilder();
        // Sorting the keys makes the key independent of the map's iteration order. "invlevelid" is
        // skipped, so the key covers only the matching dimensions. An entity value is replaced by
        // its primary key. Example: {material: 100, lot: ""} becomes "material:100," before
        // hashing.
        List<String> keyCols = dimensionMap.keySet().stream().sorted().collect(Collectors.toList());
        for (String keyCol : keyCols) {
            if ("invlevelid".equals(keyCol)) {
                continue;
            }
            Object value = dimensionMap.get(keyCol);
            if (value instanceof DynamicObject) {
                value = ((DynamicObject) value).getPkValue();
            }
            if (isDbDefaultValue(value)) {
                continue;
            }
            sb.append(keyCol).append(':').append(value).append(',');
        }
        return getKeyStr(sb.toString());
    }

    /**
     * Null, a blank string, a BigDecimal equal to zero at any scale (0.00 counts), and any other
     * value whose text is "0" (such as a Long 0) all count as defaults. A dimension left at its
     * default therefore gives the same key as one that is absent.
     */
    private static boolean isDbDefaultValue(Object value) {
        if (value == null) {
            return true;
        }
        if (value.getClass() == String.class) {
            return StringUtils.isBlank((String) value);
        }
        if (value.getClass() == BigDecimal.class) {
            return ((BigDecimal) value).compareTo(BigDecimal.ZERO) == 0;
        }
        return value.toString().equals("0");
    }

    static String getKeyStr(String message) {
        return getSHA256Base64Str(message);
    }

    /**
     * The 32-byte digest encodes to a 44-character Base64 string. A missing algorithm is rethrown
     * as a business exception carrying the input text.
     */
    private static String getSHA256Base64Str(String message) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(message.getBytes(StandardCharsets.UTF_8));
            byte[] computation = digest.digest();
            return Base64.getEncoder().encodeToString(computation);
        } catch (NoSuchAlgorithmException e) {
            throw new KDBizException(String.format("BalanceUtil:[%s] args:[%s]", e.getMessage(), message));
        }
    }

}
