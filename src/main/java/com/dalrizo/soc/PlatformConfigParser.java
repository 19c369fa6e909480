/*
 * Turns the rule asset into option flags, option values, ordered start-up arguments and
 * environment entries by testing each rule's conditions against the variables given through
 * addVariable. Callers add every variable first, then call parse, then read the results through
 * the getters, which hand out the live maps and list. parse makes one pass over the XML: a Rule
 * start resets the match flag and the queued actions, each Condition can only clear the flag,
 * Option, StartupArg and Env entries are queued, and the Rule end applies the queue when the flag
 * is still set.
 */
package com.dalrizo.soc;

import android.content.Context;
import android.util.Log;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Reads the device compatibility rules from the plain config asset:
 * <pre>
 * &lt;DeviceConfig&gt;
 *   &lt;Rule&gt;
 *     &lt;Condition var="MaxRam" op="le" value="3072"/&gt;   (eq, ne, lt, le, gt, ge; all must hold)
 *     &lt;Option name="-blackdevice"/&gt;                    (true when a rule naming it matches)
 *     &lt;Option name="-quality" value="low"/&gt;            (also a string value)
 *     &lt;StartupArg name="-force-gles30" value=""/&gt;      (Unity start-up argument, in order)
 *     &lt;Env name="KEY" value="VALUE"/&gt;                  (environment variable)
 *   &lt;/Rule&gt;
 * &lt;/DeviceConfig&gt;
 * </pre>
 * Conditions test the variables added before parse(); numbers compare as numbers. The downloaded
 * encrypted config is not read here.
 */
public class PlatformConfigParser {
    private static final String TAG = "PlatformConfigParser";
    private final Context context;
    private final String configFile;
    /**
     * Values are kept as strings, so holds decides at comparison time whether both sides are
     * numbers.
     */
    private final HashMap<String, String> variables = new HashMap<>();
    /**
     * Any option named in a parsed rule gets a key, false until a matching rule sets it true; an
     * absent key means no parsed rule names it.
     */
    private final HashMap<String, Boolean> options = new HashMap<>();
    private final HashMap<String, String> optionValues = new HashMap<>();
    /**
     * Keeps the order of first application with no duplicates; the map below holds the last value
     * applied for each name.
     */
    private final List<String> startupArgNames = new ArrayList<>();
    private final HashMap<String, String> startupArgValues = new HashMap<>();
    private final HashMap<String, String> envArgOptions = new HashMap<>();

    public PlatformConfigParser(Context context, String configFile, String encryptConfigFile) {
        this.context = context;
        this.configFile = configFile;
    }

    public void addVariable(String name, Object value) {
        // String.valueOf turns a null value into the text "null".
        variables.put(name, String.valueOf(value));
    }

    public String getVariableValue(String name) {
        return variables.get(name);
    }

    public void parse() throws Exception {
        try (InputStream in = context.getAssets().open(configFile)) {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, "UTF-8");
            // Starts false, so actions queued outside any Rule are never applied.
            boolean matched = false;
            List<String[]> actions = new ArrayList<>();
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                String tag = parser.getName();
                if (event == XmlPullParser.START_TAG) {
                    String name = parser.getAttributeValue(null, "name");
                    String value = parser.getAttributeValue(null, "value");
                    if ("Rule".equals(tag)) {
                        // Each rule starts matched, so a rule with no Condition always applies its
                        // actions.
                        matched = true;
                        actions.clear();
                    } else if ("Condition".equals(tag)) {
                        // A missing variable or value clears the flag. For example, MaxRam added
                        // as 3072 with op le and value 3072 keeps the flag, while 4096 clears it.
                        matched &= holds(variables.get(parser.getAttributeValue(null, "var")), parser.getAttributeValue(null, "op"), value);
                    } else if ("Option".equals(tag)) {
                        // Registers the option as false even when this rule fails, without
                        // overwriting a true set earlier by a matching rule.
                        if (!options.containsKey(name)) options.put(name, false);
                        actions.add(new String[]{tag, name, value});
                    } else if ("StartupArg".equals(tag) || "Env".equals(tag)) {
                        actions.add(new String[]{tag, name, value});
                    }
                } else if (event == XmlPullParser.END_TAG && "Rule".equals(tag) && matched) {
                    // Actions run only at the rule's end, so conditions written after them still
                    // count. A later matching rule overwrites values set by an earlier one.
                    for (String[] a : actions) apply(a[0], a[1], a[2]);
                }
            }
        }
        Log.i(TAG, "options " + options + ", startup args " + startupArgNames + ", env " + envArgOptions.keySet());
    }

    private void apply(String tag, String name, String value) {
        if ("Option".equals(tag)) {
            options.put(name, true);
            if (value != null) optionValues.put(name, value);
        } else if ("StartupArg".equals(tag)) {
            if (!startupArgNames.contains(name)) startupArgNames.add(name);
            startupArgValues.put(name, value);
        } else {
            envArgOptions.put(name, value);
        }
    }

    private static boolean holds(String actual, String op, String expected) {
        // A missing side makes every comparison false, ne included.
        if (actual == null || expected == null) return false;
        int cmp;
        try {
            // When both sides parse as numbers they compare as numbers: "512" against "3072" gives
            // 512 < 3072, whereas a string comparison would put "512" after "3072".
            cmp = Double.compare(Double.parseDouble(actual), Double.parseDouble(expected));
        } catch (NumberFormatException e) {
            // Otherwise the strings compare ignoring case, so "Adreno" eq "adreno" holds. A mix
            // such as "abc" against "10" also lands here.
            cmp = actual.compareToIgnoreCase(expected);
        }
        // A missing op, or any op not listed, is treated as eq.
        switch (op == null ? "eq" : op) {
            case "ne": return cmp != 0;
            case "lt": return cmp < 0;
            case "le": return cmp <= 0;
            case "gt": return cmp > 0;
            case "ge": return cmp >= 0;
            default: return cmp == 0;
        }
    }

    public HashMap<String, Boolean> getOptions() {
        return options;
    }

    public String getOptionValue(String name) {
        return optionValues.get(name);
    }

    public List<String> getStartupArgNames() {
        return startupArgNames;
    }

    public HashMap<String, String> getStartupArgValues() {
        return startupArgValues;
    }

    public HashMap<String, String> getEnvArgOptions() {
        return envArgOptions;
    }
}
