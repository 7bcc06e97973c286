package util;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Class to check for grid variable validation/limitation.
 */
public class GridVariableChecker {

    /**
     * Policies in the order they appear in the input string. Lookups take the first policy whose
     * name equals the field, so a later duplicate name is never consulted.
     */
    List<GridVariablePolicy> policies = new ArrayList<GridVariablePolicy>();
    /**
     * True when the allowed list was used, false for the disallowed list. It stays false when both
     * lists are empty, but then no policies exist and every check passes.
     */
    private boolean allowOnlySpecified;
    final String REGEX_POSSIBLE_SPACE = "[\\s]*"; // at least 0
    final String REGEX_NUMBER = "[\\s]*[0-9]*[\\.]*[0-9]+[\\s]*"; // matches an integer or decimal number
    final String REGEX_TIME = "[\\s]*[0-9]{1,}[:[0-9]{1,2}[:[0-9]{1,2}]*]*[\\s]*";
    final String REGEX_SUFFIX = "[\\s]*[A-Za-z]+[\\s]*"; // one of more letters
    final String REGEX_ENUM = "[\\s]*[\\(]{1}[^\\)]+[\\)]{1}[\\s]*"; // starts with "(", ends with ")", has at least one character in the middle
    /**
     * Starts with "[", ends with "]", and has at least one character in the middle, none of which
     * is "]".
     */
    final String REGEX_RANGE = "[\\s]*[\\[]{1}[^\\]]+[\\]]{1}[\\s]*";
    final String REGEX_WORD = "[\\s]*-*[\\w]+[\\s]*"; // once or more alphanumeric (plus underscore), surrounded by any number of spaces
    final String REGEX_POSSIBLE_QUEUENAME = "\\w*\\.?\\w*";	// matches zero or more word (alphanumeric + underscore), followed by
                                                                // an optional dot '.', followed again by zero or more word characters
    final String REGEX_QUEUENAME = "\\w+\\.?\\w*";		// matches one or more word characters, optional dot '.', followed again by word characters
    /**
     * check() returns this prefix followed by a queue name when a value is accepted through a
     * range that names a queue. Any other non-null result is an error message.
     */
    public final String CUSTOM_QUEUE_PREFIX = "Queue:";

    /**
     * Grid Variable Checker constructor
     * @param allowedVariables allowed grid variables, separated by ';'
     * @param disallowedVariables disallowed grid variables, separated by ';'
     * @throws Exception
     */
    public GridVariableChecker(final String allowedVariables, final String disallowedVariables) throws Exception {
        // Throws for any ';'-separated entry that is neither a bare name, name(enums) nor
        // name[ranges], so a bad policy string fails construction.
        parse(allowedVariables, disallowedVariables);
    }

    /**
     * Class to contain the policy for one grid variable. One grid variable
     * contains variable name, list of valid enums and list of valid ranges.
     */
    private class GridVariablePolicy {

        /**
         * Null unless the entry used the "(...)" form. The ranges field is likewise null unless
         * "[...]" was used, and parse never sets both.
         */
        private ArrayList<String> enums;
        private ArrayList<String> ranges;
        private String variableName;

        public ArrayList<String> getEnums() {
            return enums;
        }

        public void setEnums(final ArrayList<String> enums) {
            this.enums = enums;
        }

        public ArrayList<String> getRanges() {
            return ranges;
        }

        public void setRanges(final ArrayList<String> ranges) {
            this.ranges = ranges;
        }

        public String getVariableName() {
            return variableName;
        }

        public void setVariableName(final String variableName) {
            // Trimmed so that " h_vmem [1-4G]" is stored as "h_vmem". The field passed to check()
            // is not trimmed before comparison.
            this.variableName = variableName.trim();
        } // GridVariablePolicy.setVariableName(String)

        /**
         * Returns the default suffix according to the first range
         * @return
         */
        public String getDefaultSuffix() {
            // The suffix is the first run of letters in the first range, with its surrounding
            // whitespace: "1-4G" gives "G" and "1-4 GB" gives " GB". It is "" when there are no
            // ranges or the first range has no letters.
            String suffix = null;
            if (ranges != null && !ranges.isEmpty()) {
                final List<String> suffixes = getRegexValues(REGEX_SUFFIX, ranges.get(0));
                if (suffixes != null) {
                    // getRegexValues returns null rather than an empty list, so a non-null result
                    // always has an element.
                    suffix = suffixes.get(0);
                }
            }
            if (suffix == null) {
                suffix = "";
            }
            return suffix;
        } // GridVariablePolicy.getDefaultSuffix()
    } // class GridVariableChecker.GridVariablePolicy

    /**
     * Convert a string separated by comma into list
     * @param string
     * @return
     */
    private ArrayList<String> stringToList(final String string) {
        final ArrayList<String> ret = new ArrayList<String>();
        // Tokens are trimmed and blank ones dropped, so " a, ,b " gives [a, b] and an empty string
        // gives an empty list.
        final String[] tokens = string.split(",");
        for (String token: tokens) {
            token = token.trim();
            if (token.length() > 0) {
                ret.add(token);
            }
        }
        return ret;
    } // GridVariableChecker.stringToList(String)

    /**
     * Parse the policies of grid variables
     * @param allowedVariables
     * @param disallowedVariables
     * @throws Exception
     */
    private void parse(final String allowedVariables, final String disallowedVariables) throws Exception {
        // check whether allowed variables are specified or disallowed variables.
        // If allowed variables are specified, only these variables specified are
        // allowed to use. If disallowed variables are specified, the specified
        // variables are not allowed to use.
        String vars = null;
        // The allowed list takes precedence; a disallowed list given alongside it is ignored.
        if ((allowedVariables != null) && (allowedVariables.length() > 0)) {
            vars = allowedVariables;
            allowOnlySpecified = true;
        } else if ((disallowedVariables != null) && (disallowedVariables.length() > 0)) {
            vars = disallowedVariables;
            allowOnlySpecified = false;
        } else {
            // Either null or empty both means no special policies have been specified.
            return;
        }
        // Parse each variable.
        for (String var: vars.split(";")) {
            // Each ';' segment becomes one policy. split drops trailing empty segments, but an
            // empty segment in the middle ("a;;b") matches no format and throws below.
            final GridVariablePolicy gvp = new GridVariablePolicy();
            int nameEndIndex = var.length();	// default is to strip off until end of string
            // Check whether enums or ranges are specified
            if (Pattern.matches(REGEX_WORD + REGEX_POSSIBLE_SPACE + REGEX_ENUM, var)) {
                // Retrieve enum values that are inside parenthesis
                final int startIndex = var.indexOf("(");
                // REGEX_ENUM forbids ")" inside the parentheses and REGEX_WORD forbids "(" in the
                // name, so the first "(" and ")" are the delimiters. Example: "queue(a, b)" gives
                // enums [a, b] and name "queue".
                final int endIndex = var.indexOf(")");
                nameEndIndex = startIndex;
                final String sub = var.substring(startIndex + 1, endIndex);
                gvp.setEnums(stringToList(sub));
            } else if (Pattern.matches(REGEX_WORD + REGEX_POSSIBLE_SPACE + REGEX_RANGE, var)) {
                final int startIndex = var.indexOf("[");
                // The same holds for brackets: "h_vmem[1-4G, 8G]" gives ranges [1-4G, 8G] and name
                // "h_vmem".
                final int endIndex = var.indexOf("]");
                nameEndIndex = startIndex;
                final String sub = var.substring(startIndex + 1, endIndex);
                gvp.setRanges(stringToList(sub));
            } else if (Pattern.matches(REGEX_WORD, var)) {
                // do nothing: no policies specified for the grid variable.
            } else {
                throw new Exception("Unkown format: " + var);
            }
            // Set the variable name for this policy
            final String varName = var.substring(0, nameEndIndex);
            gvp.setVariableName(varName);
            policies.add(gvp);
        } // for(String var: vars.split(";"))
    } // GridVariableChecker.parse(String, String)

    /**
     * Returns the default suffix according to the specified grid variable
     * @param field
     * @return
     */
    public String getDefaultSuffix(final String field) {
        // Exact, case-sensitive match against the trimmed name; an unknown field yields "".
        for (GridVariablePolicy gvp: policies) {
            if (gvp.getVariableName().equals(field)) {
                return gvp.getDefaultSuffix();
            }
        }
        return "";
    }	// GridVariableChecker.getDefaultSuffix(String)

    /**
     * Returns the specified suffix
     * @param value
     * @return
     */
    public String getValueSuffix(final String value) {
        // Returns the first letter run untrimmed, so "4 GB" gives " GB". Returns null when the
        // value has no letters.
        final List<String> suffixes = getRegexValues(REGEX_SUFFIX, value);
        if (suffixes != null && !suffixes.isEmpty()) {
            return suffixes.get(0);
        }
        return null;
    } // GridVariableChecker.getValueSuffix(String)

    /**
     * Get values according to regular expression
     * @param regex
     * @param fromString
     * @return
     */
    private ArrayList<String> getRegexValues(final String regex, final String fromString) {
        // Collects every non-overlapping match in order. Returns null, not an empty list, when
        // nothing matches, so callers that call get(0) directly depend on an earlier full match of
        // the same pattern.
        final ArrayList<String> ret = new ArrayList<String>();
        final Pattern pattern = Pattern.compile(regex);
        final Matcher matcher = pattern.matcher(fromString);
        while (matcher.find()) {
            ret.add(matcher.group());
        }
        if (ret.isEmpty()) {
            return null;
        }
        return ret;
    } // GridVariableChecker.getRegexValues(String, String)

    /**
     * Check whether the specified value is within the range according to the
     * specified range regular expression.
     * @param regex
     * @param dValue
     * @param range
     * @param value
     * @param varName
     * @return
     */
    private boolean checkRange(final String regex, final double dValue, final String range, final String value, final String varName) {
        // Min and max are the first two matches of the regex in the range; anything after them,
        // such as digits in a queue name, is ignored. "-" is not part of REGEX_NUMBER, so bounds
        // are non-negative: "1-4G" gives min 1 and max 4.
        final ArrayList<String> rangeValues = getRegexValues(regex, range);
        double dMin, dMax;
        dMin = dMax = 0;
        try {
            if (REGEX_TIME.equals(regex)) {
                // If the range is given in colon-separated time format, parse according to the format
                final String[] minTokens = rangeValues.get(0).split(":");
                final String[] maxTokens = rangeValues.get(1).split(":");
                try {
                    // Convert the time into a single number, weighting each
                    // token by a power of 60
                    for (int i = 0; i < minTokens.length; i++) {
                        // Tokens are weighted by powers of 60, and a three-token value shifts down
                        // one place. So "1:30:00" gives 1*3600 + 30*60 + 0 = 5400, "1:30" also
                        // gives 5400, and a single token "5" gives 300.
                        int power = minTokens.length - i;
                        if (minTokens.length == 3) {
                            power--;
                        }
                        dMin += Double.valueOf(minTokens[i]) * Math.pow(60, power);
                    }
                    for (int i = 0; i < maxTokens.length; i++) {
                        int power = maxTokens.length - i;
                        if (maxTokens.length == 3) {
                            power--;
                        }
                        dMax += Double.valueOf(maxTokens[i]) * Math.pow(60, power);
                    }
                } catch (final NumberFormatException ex) {
                    // Do nothing
                }
            } else {
                dMin = Double.parseDouble(rangeValues.get(0));
                dMax = Double.parseDouble(rangeValues.get(1));
            }
            // Bounds are inclusive in both modes. With range 1-4, a value of 4 passes in allowed
            // mode and fails in disallowed mode.
            if (allowOnlySpecified) {
                // If only the specified values are allowed, the provided value must in the range
                if (dValue < dMin || dValue > dMax) {
                    return false;
                } else {
                    return true;
                }
            } else {
                // If only the specified values are DISallowed, the provided value must NOT in the range
                if (dValue >= dMin && dValue <= dMax) {
                    return false;
                } else {
                    return true;
                }
            }
        } catch (final NumberFormatException ex) {
            // Parsing error, then return true to guarantee not true error.
            return true;
        } // checkRange
    } // GridVariableChecker.checkRange

    /**
     * Check the value is allowed to use or disallowed to use
     * @param gvp
     * @param value
     * @return
     */
    private String checkValue(final GridVariablePolicy gvp, final String value) {
        // Check for enum
        final ArrayList<String> enums = gvp.getEnums();
        // Returns null when the value is accepted, CUSTOM_QUEUE_PREFIX plus a queue name when it
        // is accepted with a queue, and otherwise an error message. Enum membership compares the
        // trimmed value exactly, case included.
        if ((enums != null) && !enums.isEmpty()) {
            if (allowOnlySpecified) {
                // Only allowed values are used, and the value is not fit.
                if (!enums.contains(value.trim())) {
                    StringBuilder sb = new StringBuilder();
                    for (String en: enums) {
                        if (sb.length() > 0) {
                            sb.append(", ");
                        }
                        sb.append(en);
                    }
                    return "The value \"" + value + "\" of grid variable \"" + gvp.getVariableName()
                            + "\" is not allowed to use. Allowed values are: " + sb.toString() + ".";
                }
            } else {
                // Check for enum, disallowed to use if the enum is specified.
                if (enums.contains(value.trim())) {
                    StringBuilder sb = new StringBuilder();
                    for (String en: enums) {
                        if (sb.length() > 0) {
                            sb.append(", ");
                        }
                        sb.append(en);
                    }
                    return "The value \"" + value + "\" of grid variable \"" + gvp.getVariableName()
                            + "\" is not allowed to use"
                            + "\nFollowing values are disallowed to use: " + sb.toString();
                }
            } // if(allowOnlySpecified)
        } // if(enums != null && !enums.isEmpty())
        /* Check for ranges:
                  1. Range: minimum ranges to maximum ranges with suffix and optional queuename
                  2. Range: minimum ranges to maximum ranges with optional queuename
                  3. Range: minimum ranges to maximum ranges in time format with optional queuename
                  4. Single value: suffix with optional queuename
         */
        String queue = null;
        final ArrayList<String> ranges = gvp.getRanges();
        if ((ranges != null) && !ranges.isEmpty()) {
            String valueSuffix = null;
            double dValue = 0;
            int valueEndIndex = value.length();
            // Check whether the suffix is specified
            if (Pattern.matches(REGEX_NUMBER + REGEX_POSSIBLE_SPACE + REGEX_SUFFIX, value)) {
                // The suffix is trimmed, and the numeric part ends where the suffix starts: "4 GB"
                // gives suffix "GB" and numeric text "4 ". The numeric part holds no letters, so
                // indexOf finds the suffix itself.
                valueSuffix = (getRegexValues(REGEX_SUFFIX, value).get(0)).trim();
                valueEndIndex = value.indexOf(valueSuffix);
            }
            // Parse the value
            if (Pattern.matches(REGEX_NUMBER, value.substring(0, valueEndIndex))) {
                try {
                    // A numeric value is taken as is, so "1.5G" gives 1.5.
                    dValue = Double.parseDouble((getRegexValues(REGEX_NUMBER, value.substring(0, valueEndIndex)).get(0)));
                } catch (final NumberFormatException ex) {
                    // Parsing error, then return error.
                    return "The value \"" + value + "\" of grid variable \"" + gvp.getVariableName()
                            + "\" is not allowed to use.";
                }
            } else if (Pattern.matches(REGEX_TIME, value.substring(0, valueEndIndex))) {
                // If the value is specified in time format
                List<String> regexVals = getRegexValues(REGEX_TIME, value.substring(0, valueEndIndex));
                // Uses the same power-of-60 weighting as checkRange, so "2:00" gives 7200 and can
                // be compared with time bounds.
                String[] tokens = regexVals.get(0).split(":");
                try {
                    for (int i = 0; i < tokens.length; i++) {
                        int power = tokens.length - i;
                        if (tokens.length == 3) {
                            power--;
                        }
                        dValue += Double.valueOf(tokens[i]) * Math.pow(60, power);
                    }
                } catch (final NumberFormatException ex) {
                    // Parsing error, then return error.
                    return "The value \"" + value + "\" of grid variable \"" + gvp.getVariableName()
                            + "\" is not allowed to use.";
                }

            } else {
                // Parsing error, then return error.
                return "The value \"" + value + "\" of grid variable \"" + gvp.getVariableName()
                        + "\" is not allowed to use.";
            }
            // Retrieve ranges, and check whether the value if fit for one of the ranges
            int numMatchedRanges = 0;
            // numMatchedRanges counts ranges whose format applies to this value, with the suffix
            // agreeing. erroredRanges holds those among them whose bounds rejected it.
            final List<String> erroredRanges = new LinkedList<String>();
            for (String range: ranges) {
                // This suffixed form must be tested before the plain numeric form.
                // REGEX_POSSIBLE_QUEUENAME also matches letters, so "1-4G" would otherwise fall
                // into the next branch and reject every suffixed value.
                if (Pattern.matches(REGEX_NUMBER + "-" + REGEX_NUMBER + REGEX_SUFFIX + REGEX_POSSIBLE_QUEUENAME, range)) {
                    // The range is in the format of:
                    //          1. Range: minimum ranges to maximum ranges with suffix and optional queuename
                    // If the provided value has suffix, it must match the suffix in the range
                    if (valueSuffix != null) {
                        // Suffixes compare case-insensitively, so "2gb" fits "1-8GB". A value with
                        // no suffix is checked against every suffixed range.
                        String rangeSuffix = (getRegexValues(REGEX_SUFFIX, range).get(0)).trim();
                        if (!rangeSuffix.equalsIgnoreCase(valueSuffix)) {
                            // If suffix does not get matched,
                            // we do not increase the matched range.
                            continue;
                        }
                    }
                    numMatchedRanges++;
                    if (!checkRange(REGEX_NUMBER, dValue, range, value, gvp.getVariableName())) {
                        erroredRanges.add(range);
                        continue;
                    } else if (Pattern.matches(REGEX_NUMBER + "-" + REGEX_NUMBER + REGEX_SUFFIX + "[\\s]" + REGEX_QUEUENAME, range)) {
                        // If valid the queuename exists, extract the queuename.
                        queue = range.trim().substring(range.lastIndexOf(" ") + 1);
                        continue;
                    }
                } else if (Pattern.matches(REGEX_NUMBER + "-" + REGEX_NUMBER + REGEX_POSSIBLE_QUEUENAME, range)) {
                    // If the provided value has suffix, notify the users that
                    // suffix should be removed.
                    if (valueSuffix != null) {
                        // A suffix on the value is an error as soon as any unsuffixed numeric
                        // range is reached, even if a later range would accept it.
                        return "It is not allowed to specify suffix for grid variable " + gvp.getVariableName()
                                + ". The specified value is " + value
                                + ", please remove the suffix.";
                    }
                    numMatchedRanges++;
                    if (!checkRange(REGEX_NUMBER, dValue, range, value, gvp.getVariableName())) {
                        erroredRanges.add(range);
                        continue;
                    }
                } else if (Pattern.matches(REGEX_TIME + "-" + REGEX_TIME + REGEX_POSSIBLE_QUEUENAME, range)) {
                    numMatchedRanges++;
                    if (!checkRange(REGEX_TIME, dValue, range, value, gvp.getVariableName())) {
                        erroredRanges.add(range);
                        continue;
                    }
                } else if (Pattern.matches(REGEX_SUFFIX + REGEX_POSSIBLE_QUEUENAME, range)) {
                    // Only specific value and optional suffix and queuename
                    // Check suffix
                    if (valueSuffix != null) {
                        // A suffix-only range accepts the value outright, with no number check and
                        // no queue, unless the value carries a different suffix.
                        String rangeSuffix = (getRegexValues(REGEX_SUFFIX, range).get(0)).trim();
                        if (!rangeSuffix.equalsIgnoreCase(valueSuffix)) {
                            // If suffix does not get matched, skip this range.
                            continue;
                        }
                    }
                    numMatchedRanges++;
                    // The matched range
                    return null;
                }
            } // for(String range: ranges)
            // Not matched range(s) process
            final StringBuilder ret = new StringBuilder();
            ret.append("The value \"");
            ret.append(value);
            ret.append("\" of specified grid variable \"");
            ret.append(gvp.getVariableName());
            ret.append(" is not allowed to be used.");
            // None of the ranges applied to this value, for example because all had a different
            // suffix.
            if (numMatchedRanges == 0) {
                return ret.toString();
            } else if (erroredRanges.size() == numMatchedRanges) {
                // All matched ranges are errored
                String plural = "";
                if (erroredRanges.size() > 1) {
                    plural = "s";
                }
                ret.append(" You can only use values ");
                if (allowOnlySpecified) {
                    ret.append("within following range");
                    ret.append(plural);
                } else {
                    ret.append("outside following range");
                    ret.append(plural);
                }
                ret.append(" ");
                StringBuilder rangesBuilder = new StringBuilder();
                for (String range: erroredRanges) {
                    if (rangesBuilder.length() > 0) {
                        rangesBuilder.append(", ");
                    }
                    // Strip the queuename from the displayed range
                    range = range.trim();
                    // Only the part before the first space is shown, so "1-4G all.q" is listed as
                    // "1-4G".
                    if (range.contains(" ")) {
                        range = range.substring(0, range.indexOf(" "));
                    }
                    rangesBuilder.append(range);
                }
                ret.append(rangesBuilder);
                ret.append(".");
                return ret.toString();
            } else {
                // There are both errored ranges and successful queues
                if (queue != null) {
                    // At least one applicable range passed. The queue, if any, comes from the last
                    // passing range that named one.
                    return CUSTOM_QUEUE_PREFIX + "" + queue;
                } else {
                    return null;
                }
            } // return error message;
        } // if(ranges != null && !ranges.isEmpty())
        // No ranges: the value already passed the enum test, or the policy had no constraints.
        return null;
    } // GridVariableChecker.checkValue(GridVariablePolicy, String)

    /**
     * Check grid variable
     * @param field grid variable
     * @param value grid variable's value
     * @return error message or queue name
     */
    public String check(final String field, final String value) {
        // Returns null when allowed, CUSTOM_QUEUE_PREFIX plus a queue name when allowed with a
        // queue, and otherwise an error message.
        GridVariablePolicy foundGVP = null;
        // With no policies, every field and value is allowed.
        if (policies.isEmpty()) {
            return null;
        }
        for (GridVariablePolicy gvp: policies) {
            if (gvp.getVariableName().equals(field)) {
                foundGVP = gvp;
                break;
            }
        }
        // In allowed mode, a field without a policy is rejected outright.
        if (allowOnlySpecified && foundGVP == null) {
            return "The grid variable \"" + field + "\" is not allowed to be used.";
        }

        // Check the specified value against the policy of the grid variable.
        final String ret = (foundGVP == null) ? null : checkValue(foundGVP, value);
        // If the allowOnlySpecified is false, a field listed without values or ranges is
        // disallowed whatever its value.
        if (!allowOnlySpecified && foundGVP != null && foundGVP.getEnums() == null && foundGVP.getRanges() == null) {
            // In disallowed mode, a listed field with values or ranges is judged by checkValue
            // alone, and the whole field is rejected only when it lists neither. Unlisted fields
            // pass.
            return "The grid variable \"" + field + "\" is not allowed to be used.";
        }
        return ret;
    } // GridVariableChecker.check(String, String)
} // class GridVariableChecker
