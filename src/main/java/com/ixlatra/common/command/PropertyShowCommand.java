/*
 * Returns a map of system property names to values. Names come from System.getProperties and each
 * value comes through SystemProperties.getOptional. The map is set on the result first and filled
 * afterwards.
 */
package com.ixlatra.common.command;

import com.renrilin.utils.LangUtils;
import com.renrilin.utils.SystemProperties;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

public class PropertyShowCommand extends ACommonCommand {

    @Override
    public void execute(CommandResult result, String... args) throws Exception {
        Map<String, String> matches = new HashMap<String, String>();
        result.setResult(matches);

        boolean filter = args.length > 0 && LangUtils.hasValue(args[0]) && !args[0].equalsIgnoreCase("all");
        // The argument is inserted into a regular expression that must match the whole name. So
        // 'java' keeps any name containing it, '.' matches any character, and matching is
        // case-sensitive.
        Pattern pattern = filter ? Pattern.compile(".*" + args[0] + ".*") : null;

        Set<Object> keySet = System.getProperties().keySet();
        for (Object o : keySet) {
            String name = (String) o;
            String value = SystemProperties.getOptional(name);
            if (filter) {
                if (pattern.matcher(name).matches() && !matches.containsKey(name)) {
                    matches.put(name, value);
                }
            } else {
                matches.put(name, value);
            }
        }
    }

}
