/*
 * Expands placeholders such as ${username}, ${computername}, ${generated}, ${uniqueId}, ${date}
 * and ${time} in an authority location's username and password. useMachineUsername runs
 * parseString on each non-empty field, writes back only values that changed, and reports whether
 * anything changed. parseString returns its input untouched unless
 * AuthorityLocation.isMissingParam flags it, and otherwise substitutes each placeholder
 * case-insensitively.
 */
package com.ixlatra.service;

import com.ixlatra.common.AuthorityLocation;
import com.renrilin.auth.PasswordUtil;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.net.Network;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Time;
import com.renrilin.utils.UniqueId;

import java.util.Date;

public class AuthorityLocationUtil {
    private static final Logger log = LoggerFactory.getLogger(AuthorityLocation.class);

    public static boolean useMachineUsername(AuthorityLocation location, String uname) {
        boolean changed = false;
        
        if (LangUtils.hasValue(location.getUsername())) {
            String parsedUsername = parseString(location.getUsername(), uname);
            // Only a differing result is written back, so a value with no placeholders is left
            // alone and does not count as a change.
            if (!LangUtils.equals(location.getUsername(), parsedUsername)) {
                log.info("Transform username from {} to {}", location.getUsername(), parsedUsername);
                location.setUsername(parsedUsername);
                changed |= true;
            }
        }

        if (LangUtils.hasValue(location.getPassword())) {
            String parsedPassword = parseString(location.getPassword(), uname);
            if (!LangUtils.equals(location.getPassword(), parsedPassword)) {
                log.info("Transform password");
                // The password goes through setTransformedPassword, and its value is not logged.
                location.setTransformedPassword(parsedPassword);
                changed |= true;
            }
        }

        return changed;
    }

    public static String parseString(String original, String username) {
        if (!AuthorityLocation.isMissingParam(original)) {
            return original;
        }
        
        String tempResult = original;
        
        //  Replace Username
        if (tempResult.toLowerCase().indexOf("username") > 0 && LangUtils.hasValue(username)) {
            tempResult = LangUtils.replaceAllIgnoreCase(tempResult,"\\$\\{username\\}", username);
        }
        
        //  Replace Computername
        if (tempResult.toLowerCase().indexOf("computername") > 0) {
            String systemComputerName = Network.getComputerName();
            tempResult = LangUtils.replaceAllIgnoreCase(tempResult,"\\$\\{computername\\}", systemComputerName);
        }

        //  Replace Generated
        if (tempResult.toLowerCase().indexOf("generate") > 0) {
            // One random 8-character value fills both ${generated} and ${generate}, so both
            // spellings receive the same value.
            String random = PasswordUtil.generatePassword(8);
            tempResult = LangUtils.replaceAllIgnoreCase(tempResult,"\\$\\{generated\\}", random);
            tempResult = LangUtils.replaceAllIgnoreCase(tempResult,"\\$\\{generate\\}", random);
        }
        
        //  Replace UniqueId
        if (tempResult.toLowerCase().indexOf("uniqueid") > 0) {
            // The numeric id from UniqueId is inserted as decimal text.
            long unique = UniqueId.generateId();
            tempResult = LangUtils.replaceAllIgnoreCase(tempResult,"\\$\\{uniqueId\\}", "" + unique);
        }
        
        //  Replace Time / Date
        if (tempResult.toLowerCase().indexOf("date") > 0 ||
            tempResult.toLowerCase().indexOf("time") > 0) {
            
            // Either keyword triggers both replacements. Date becomes yyyyMMdd and time becomes
            // 24-hour HHmm, so half past two in the afternoon gives "1430".
            String date = Time.getTimeString(new Date(),"yyyyMMdd");    //  yyyy = full year, MM = month, dd = day
            String time = Time.getTimeString(new Date(),"HHmm");        //  HH = 24 hour
            tempResult = LangUtils.replaceAllIgnoreCase(tempResult,"\\$\\{date\\}", date);
            tempResult = LangUtils.replaceAllIgnoreCase(tempResult,"\\$\\{time\\}", time);
        }
        
        return tempResult;
    }
}
