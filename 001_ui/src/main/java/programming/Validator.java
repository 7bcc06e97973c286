/*
 * Checks a condition expression written against a module's parameters and returns a list of error
 * messages, which is empty when no check fails. validate first blanks out quoted text and rewrites
 * the words and/or as && and ||, then checks brackets through validateBrackets and returns at once
 * if they fail. It next checks word tokens against the module's parameters, supported function
 * names and numbers, and scans characters for misplaced operators. Finally it splits on the
 * logical operators and checks each clause either as a single comparison or as a boolean function
 * call, using the parameter's type to pick which function sets apply.
 */
package programming;

import data.module.Module;

import java.util.LinkedList;
import java.util.List;
import java.util.Stack;

import programming.conditions.BasicCondition;
import programming.conditions.FileCondition;
import programming.conditions.MetadataCondition;
import programming.conditions.StringCondition;

public class Validator {
	/**
	 * Parameters are looked up by the ID moduleID + "." + name, so a bare name like size in the
	 * expression must match the module parameter ID plus ".size".
	 */
	public static List<String> validate(Module m, String source) {
		List<String> errors = new LinkedList<>();

		List<PPLFunction> functions = Syntax.getFunctions();
		List<String> keywords = Syntax.getKeywords();

		// Adds the dotted form of each function name that is not already listed as a keyword, e.g.
		// ".isEmpty".
		for (PPLFunction f : Syntax.getFunctions()) {
			if (!keywords.contains(f.getName())) {
				keywords.add("." + f.getName());
			}
		}

		// Each quoted run collapses to an empty pair of quotes, so quoted text is never read as
		// parameters or operators, e.g. name == "a b" becomes name == "".
		String src = source.replaceAll("\"+[^\"]+\"", "\"\"").trim();
		// After these two rewrites, the later splitting and operator checks only have to handle &&
		// and ||.
		src = Parser.replaceAllOutsideQuotes(src, "and", "&&", true, false);
		src = Parser.replaceAllOutsideQuotes(src, "or", "||", true, false);

		// The character scans below rely on balanced brackets, so bracket errors end validation
		// here.
		errors.addAll(validateBrackets(src));
		if (!errors.isEmpty())
			return errors;

		// check if all the parameters in the expression are valid
		String[] values = src.split("[^\\w]");
		String moduleID = m.getID();
		// Splitting on non-word characters leaves empty strings between adjacent separators, which
		// are skipped. Errors found here do not stop the operator scan that follows.
		for (String s : values) {
			if (s.length() != 0 && m.getParameterByID(moduleID + "." + s) == null
					&& !Parser.containsSupportedFunctionName(functions, s)) {
				try {
					Double.parseDouble(s);
				} catch (NumberFormatException ex) {
					errors.add("Invalid parameter: " + s);
				}
			}
		}

		// Validate if there are two operators next to each other, or an
		// operator, a space, then another operator.
		Boolean prevOp = null;
		Boolean prevSpace = false;
		Boolean prevVar = false;
		String currExpression = "";
		int currExpressionStart = -1;
		String prev = null;
		for (int i = 0; i < src.length(); i++) {

			String curr = String.valueOf(src.charAt(i));
			
			String next = null;
			if(i + 1 < src.length())
				next = String.valueOf(src.charAt(i + 1));

			currExpression += curr;

			if (Syntax.isOperator(curr)) {
				prevOp = true;
				prevVar = false;
			} else if ((next != null && Syntax.isOperator(curr + next))
					|| (prev != null && Syntax.isOperator(prev + curr))) {
				boolean pairsWithNext = next != null && Syntax.isOperator(curr + next);
				if (pairsWithNext)
					i++;
				prevOp = true;
				prevVar = false;
				if(Syntax.isLogicalOperator(pairsWithNext ? curr + next : prev + curr)) {
					currExpression = "";
					currExpressionStart = i+1;
				}
			} else if (Syntax.isBracket(curr)) {
				if (!curr.equals("(")) {
					// When the text after the last dot is a supported function name, the closing
					// bracket ends a value rather than following an operator.
					int dotIndex = currExpression.lastIndexOf(".");
					if (dotIndex != -1) {
						String funcName = currExpression.substring(dotIndex + 1, currExpression.length());
						if (Parser.containsSupportedFunctionName(functions, funcName)) {
							prevOp = false;
							prevVar = true;
						}
					}
					// An operator right before a closing bracket, e.g. "(a + )", is rejected.
					if (prevOp != null && prevOp == true && !prevVar) {
						errors.add("Invalid syntax before the closing bracket\n\t" + getExpressionWithQuotedData(source, currExpressionStart, currExpression.length()));
						break;
					}
					prevOp = false;
				}
			} else if (curr.equals(" ")) {
				// A space after a value clears prevOp, so a second value following it is caught
				// below.
				if (prevVar)
					prevOp = false;
				prevSpace = true;
			} else {
				// Traced on "a b": a sets prevVar, the space sets prevOp false and prevSpace, then
				// b finds both and is reported as an invalid expression.
				if (prevSpace == true && prevOp != null && !prevOp) {
					errors.add("Invalid expression: " + getExpressionWithQuotedData(source, currExpressionStart, currExpression.length()));
					break;
				}
				prevVar = true;
			}
			prev = curr;
		}

		List<String> compOperators = Syntax.getComparisonOperators();
		if (src.endsWith("&&") || src.endsWith("||"))
			errors.add("Syntax error: Unexpected && or || operator found.");
		// Any two characters from | and & split the clauses, e.g. "x > 1 && y.isEmpty()" gives "x
		// > 1 " and " y.isEmpty()".
		String[] expressions = src.split("[\\|\\&]{2}");

		expressionLoop: for (String s : expressions) {
			if (errors.size() > 0)
				break;
			
			if (s.trim().length() == 0) {
				errors.add("Syntax error: Unexpected && or || operator found.");
			} else if (s.matches(".\\w\\s\\w.")) {
				errors.add("Invalid syntax: " + s);
			} else {
				String s_no_spaces = Parser.replaceAllOutsideQuotes(s, " ", "", false, false);

				// A clause with a comparison operator is checked as a comparison; otherwise it
				// must be a boolean function call.
				String compOperator = Syntax.getComparisonOperator(s);

				if (compOperator != null) {
					String sub = s.substring(s.indexOf(compOperator) + compOperator.length());
					if (Syntax.getComparisonOperator(sub) != null) {
						errors.add("Multiple comparison operators found: " + s);
					}
					// last_var collects a parameter name or number, last_funcName the characters
					// after a dot, and last_co_op the comparison operator characters read so far.
					boolean prev_op = false;
					boolean prev_co_op = false;
					String last_co_op = "";
					String last_funcName = "";
					String last_var = "";
					boolean isFunc = false;

					for (int i = 0; i < s_no_spaces.length() && errors.size() <= 0; i++) {
						char ch = s_no_spaces.charAt(i);
						String str = String.valueOf(ch);

						if (!Syntax.isOperationOperator(str)) {
							boolean curr_co_op = false;
							for (String co : compOperators) {
								// A character that begins any comparison operator counts as part
								// of one, so multi-character operators build up in last_co_op.
								if (co.startsWith(str)) {
									curr_co_op = true;
									last_co_op += str;
									break;
								}
							}
							if (curr_co_op) {
								if (prev_op) {
									errors.add("Invalid expression: " + s);
									break;
								} else if (!Syntax.isComparisonOperator(last_co_op) && prev_co_op) {
									errors.add("Invalid comparison operator: " + last_co_op);
									last_co_op = "";
									break;
								}

								// The operand before a comparison must be a parameter or a number;
								// if it is a function call it must exist for the parameter's type
								// and not be boolean, since its value is compared.
								if (last_var.trim().length() > 0 && m.getParameterByID(moduleID + "." + last_var) == null) {
									try {
										Double.parseDouble(last_var);
									} catch (NumberFormatException ex) {
										errors.add("Invalid variable: " + last_var);
										prev_co_op = false;
										prev_op = false;
										break;
									}
								} else if (last_funcName.trim().length() > 0) {
									// Reached when last_var names an existing parameter or is
									// empty.
									String paramType = m.getParameterByID(moduleID + "." + last_var).getParameterType();
									List<PPLFunction> supportedFunctions = new LinkedList<>();
									supportedFunctions.addAll(BasicCondition.getSupportedFunctions());
									supportedFunctions.addAll(MetadataCondition.getSupportedFunctions());

									// Basic and metadata functions always apply; File and
									// Directory parameters add file functions, String and
									// Enumerated add string functions.
									if (paramType.equals("File") || paramType.equals("Directory")) {
										supportedFunctions.addAll(FileCondition.getSupportedFunctions());
									} else if (paramType.equals("String") || paramType.equals("Enumerated")) {
										supportedFunctions.addAll(StringCondition.getSupportedFunctions());
									}

									boolean found = false;
									for (PPLFunction f : supportedFunctions) {
										if (f.getName().equals(last_funcName)) {
											found = true;
											if (f.isBoolean())
												errors.add("ERROR: Function " + last_funcName + " has a boolean value");
											break;
										}
									}
									if (!found) {
										errors.add("Error: Function " + last_funcName + " is not supported for " + paramType + " type");
										break;
									}
								}
								
								// Resets the operand state so the right-hand side is collected
								// fresh.
								last_var = "";
								last_funcName = "";
								isFunc = false;
							} else {
								last_co_op = "";

								// A dot switches to collecting the function name; quote and
								// bracket characters are left out of the variable name.
								if (str.equals(".")) {
									isFunc = true;
								} else if (isFunc) {
									last_funcName += str;
								} else if (!str.equals("\"") && !Syntax.isBracket(str)) {
									last_var += str;
								}
							}
							prev_co_op = curr_co_op;
							prev_op = false;
						} else {
							// An arithmetic operator right after another operator or a comparison
							// is illegal, except '-', which allows negative numbers such as "x >
							// -1".
							if ((prev_op || prev_co_op) && ch != '-') {
								errors.add("Illegal expression: " + s);
								break;
							}

							if (last_var.trim().length() > 0 && m.getParameterByID(moduleID + "." + last_var) == null) {
								try {
									Double.parseDouble(last_var);
								} catch (NumberFormatException ex) {
									errors.add("Invalid variable: " + last_var);
									prev_co_op = false;
									prev_op = false;
									break;
								}
							} else if (last_funcName.trim().length() > 0) {
								// Inside arithmetic, only basic functions and non-boolean metadata
								// functions may supply a value.
								if (!BasicCondition.isSupportedFunction(last_funcName)
										&& !MetadataCondition.isSupportedNonBooleanFunction(last_funcName)) {
									errors.add("Invalid place to use function: " + last_var + "." + last_funcName);
									prev_co_op = false;
									prev_op = false;
									break;
								}

							}

							last_var = "";
							last_funcName = "";
							isFunc = false;
							// Marks that an operand must follow, so a second operator or the end
							// of the clause is rejected.
							prev_op = true;
							prev_co_op = false;
						}
					}

					if (errors.size() > 0)
						return errors;

					// The last operand is never followed by an operator, so it gets the same check
					// here after the loop.
					if (last_var.trim().length() > 0 && m.getParameterByID(moduleID + "." + last_var) == null) {
						try {
							Double.parseDouble(last_var);
						} catch (NumberFormatException ex) {
							errors.add("Invalid variable: " + last_var);
							prev_co_op = false;
							prev_op = false;
							break expressionLoop;
						}
					} else if (last_funcName.trim().length() > 0) {
						if (!BasicCondition.isSupportedFunction(last_funcName)
								&& !MetadataCondition.isSupportedNonBooleanFunction(last_funcName)) {
							errors.add("Invalid place to use function: " + last_var + "." + last_funcName);
							prev_co_op = false;
							prev_op = false;
							break expressionLoop;
						}
					}

					// A clause ending in an arithmetic or comparison operator has no right-hand
					// operand.
					if (prev_op || prev_co_op)
						errors.add("Invalid end of expression: " + s);
				} else { // validate functions
					if (!s.contains(".")) {
						errors.add("Invalid syntax: Unexpected " + s);
					} else {
						int dotIndex = s.indexOf(".");
						String funcName = s.substring(dotIndex + 1).trim();
						String paramName = s.substring(0, dotIndex).trim();
						// Strips a leading negation and opening brackets, and collapses trailing
						// closing brackets to one, e.g. "!(name.isEmpty()))" gives parameter name
						// and function isEmpty().
						if (paramName.startsWith("!"))
							paramName = paramName.substring(1);
						paramName = paramName.replaceAll("^[(!\\s]+", "");
						funcName = funcName.replaceAll("\\)[)\\s]+$", ")");

						if (Parser.containsSupportedFunctionName(functions, funcName)) {
							// A boolean call cannot be part of arithmetic.
							for (String op : Syntax.getOperationOperators()) {
								if (s_no_spaces.contains(op)) {
									errors.add("Invalid boolean expression: " + s);
									break;
								}
							}

							String paramType = m.getParameterByID(moduleID + "." + paramName).getParameterType();

							// Basic functions yield values, not booleans, so they cannot stand
							// alone as a condition.
							if (BasicCondition.isSupportedFunction(funcName)) {
								errors.add("ERROR: Function " + funcName + " is not boolean");
								break expressionLoop;
							}

							else {
								List<PPLFunction> supportedFunctions = new LinkedList<>();
								supportedFunctions.addAll(BasicCondition.getSupportedFunctions());
								supportedFunctions.addAll(MetadataCondition.getSupportedFunctions());

								if (paramType.equals("File") || paramType.equals("Directory")) {
									supportedFunctions.addAll(FileCondition.getSupportedFunctions());
								} else if (paramType.equals("String") || paramType.equals("Enumerated")) {
									supportedFunctions.addAll(StringCondition.getSupportedFunctions());
								}

								boolean found = false;
								for (PPLFunction f : supportedFunctions) {
									if (f.getName().equals(funcName)) {
										found = true;
										if (!f.isBoolean())
											errors.add("ERROR: Function " + funcName + " is not boolean");
										break;
									}
								}
								if (!found) {
									errors.add("Error: Function " + funcName + " is not supported for " + paramType + " type");
									break expressionLoop;
								}
							}
						} else {
							errors.add("Invalid comparison expression: " + s);
						}
					}
				}
			}
		}

		return errors;
	}

	/**
	 * Maps a range in the quote-blanked text back onto the original source. Each character inside
	 * quotes before the range moves the start one place right, and each one inside the range
	 * lengthens it by one. Characters from startIndex through startIndex + length are copied, and
	 * a start of -1 copies from the beginning.
	 */
	private static String getExpressionWithQuotedData(String source, int startIndex, int length) {
		String ret = "";
		boolean insideQuotes = false;
		for(int i = 0; i < source.length(); i++) {
			char ch = source.charAt(i);
			if(ch == '\"') {
				insideQuotes = !insideQuotes;
			} else if(insideQuotes) {
				if(i < startIndex) {
					startIndex++;
				} else {
					length++;
				}
			}
			if(i >= startIndex) {
				ret += ch;
			}
			if(i == startIndex + length)
				break;
		}
		return ret;
	}

	/**
	 * True when Parser.removeQuotes changes the string.
	 */
	private static boolean validateQuotes(String str) {
		if (!str.equals(Parser.removeQuotes(str))) {
			return true;
		}
		return false;
	}

	/**
	 * A clause that is empty, while there is more than one clause, is an error, as is one that
	 * starts or ends with a keyword other than a round bracket; the last token is then checked as
	 * well.
	 */
	private static List<String> validateKeywords(String source) {
		List<String> errors = new LinkedList<>();

		List<String> keywords = Syntax.getKeywords();
		String[] tokens = source.split("[\\&\\|]{2}");

		for (String t : tokens) {
			t = t.trim();
			if (t.length() == 0 && tokens.length != 1) {
				errors.add("Invalid keyword found");
			}

			for (String k : keywords) {
				if (!k.equals(")") && !k.equals("(") && (t.endsWith(k) || t.startsWith(k))) {
					errors.add("Invalid expression: " + t);
					break;
				}
			}
		}

		errors.addAll(validateLastToken(source));
		return errors;
	}

	/**
	 * A statement whose last space-separated token is a keyword is incomplete.
	 */
	private static List<String> validateLastToken(String source) {
		List<String> errors = new LinkedList<>();

		String[] spaceTokens = source.trim().split(" ");
		String lastToken = spaceTokens[spaceTokens.length - 1];
		if (Syntax.getKeywords().contains(lastToken))
			errors.add("Incomplete statement");
		return errors;
	}

	/**
	 * The stack holds each opening bracket followed by its index, e.g. "[12". A closing bracket
	 * with the wrong opener, or with none, adds a single error and stops. The text inside each
	 * square bracket pair is checked afterwards for being empty or ending in a keyword.
	 */
	private static List<String> validateBrackets(String source) {
		List<String> errors = new LinkedList<>();
		List<String> bracketContents = new LinkedList<>();

		Stack<String> stack = new Stack<>();
		for (int i = 0; i < source.length(); i++) {
			char ch = source.charAt(i);
			if (ch == '(' || ch == '[' || ch == '{') {
				stack.push("" + ch + i);
			}
			if (ch == ')' || ch == ']' || ch == '}') {
				// The "." placeholder for an empty stack falls to the default case and so reports
				// a bracket error.
				String peek = stack.empty() ? "." : stack.pop();
				switch (peek.charAt(0)) {
				case '(':
					if (ch == ')')
						continue;
					break;
				case '[':
					if (ch == ']') {
						bracketContents.add(source.substring(Integer.valueOf(peek.substring(1)) + 1, i));
						continue;
					}
					break;
				case '{':
					if (ch == '}')
						continue;
					break;
				default:
					break;
				}

				errors.add("Bracket error");
				break;
			}
		}
		// Unclosed openers are reported only if no mismatch was found, so the error appears at
		// most once.
		if (!stack.isEmpty() && errors.isEmpty())
			errors.add("Bracket error");
		
		if (errors.isEmpty()) {
			for (String bracketContent : bracketContents) {
				if (bracketContent.trim().length() == 0) {
					errors.add("Empty brackets are not allowed");
				} else {
					// validate tokens inside brackets
					errors.addAll(validateLastToken(bracketContent));
				}
			}
		}

		return errors;
	}
}
