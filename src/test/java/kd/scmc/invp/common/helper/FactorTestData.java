/*
 * Reads each named classpath resource as UTF-8 text, rewrites every quoted "D-n" token as the ISO
 * date n days before today, and passes the result to DataLoader, so fixture dates stay relative to
 * the day the tests run.
 */
package kd.scmc.invp.common.helper;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.stub.data.DataLoader;

/** Loads a test data file; a date written "D-n" is today minus n days. */
final class FactorTestData {
    private static final Pattern DAY = Pattern.compile("\"D-(\\d+)\"");

    private FactorTestData() {
    }

    static void load(String... resources) {
        for (String resource : resources) {
            try (InputStream in = FactorTestData.class.getClassLoader().getResourceAsStream(resource)) {
                Matcher m = DAY.matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                StringBuilder sb = new StringBuilder();
                while (m.find()) {
                    // The quotes are part of the match, so "D-3" becomes the quoted date three
                    // days back while an unquoted D-3 is left unchanged.
                    m.appendReplacement(sb, "\"" + LocalDate.now().minusDays(Long.parseLong(m.group(1))) + "\"");
                }
                DataLoader.load(m.appendTail(sb).toString());
            } catch (IOException e) {
                throw new IllegalStateException(resource, e);
            }
        }
    }
}
