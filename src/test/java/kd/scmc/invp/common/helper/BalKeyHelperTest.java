/*
 * Checks that BalKeyHelper.calKeyStr gives equal keys for two dimension maps that differ only in
 * entry order and in b's extra invlevelid, blank lot and zero qty entries, and a different key
 * once org changes.
 */
package kd.scmc.invp.common.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class BalKeyHelperTest {

    @Test
    void keyNamesTheDimensionValuesWhateverTheOrderAndDefaults() {
        Map<String, Object> a = new LinkedHashMap<>();
        a.put("org", 1L);
        a.put("material", 5L);
        Map<String, Object> b = new LinkedHashMap<>();
        b.put("material", 5L);
        b.put("invlevelid", 99L);
        b.put("lot", " ");
        b.put("qty", new BigDecimal("0.00"));
        b.put("org", 1L);
        String key = BalKeyHelper.calKeyStr(a);
        assertEquals(key, BalKeyHelper.calKeyStr(b));
        assertEquals(44, key.length());
        // Copies a so that org is the only value differing from the map that produced key.
        Map<String, Object> c = new HashMap<>(a);
        c.put("org", 2L);
        assertNotEquals(key, BalKeyHelper.calKeyStr(c));
    }
}
