/*
 * Static helpers used across the app. The largest part feeds formulas to Rhino.
 * evaluateJsExpression puts each answer into a JSHandler global scope and evaluates the formula
 * there, while createInitialScript writes the same answers as JavaScript source text.
 * getFormulaDependencies reads qN references in formulas into a map from a formula id to the
 * formulas that use it, and removeCircularDependencies drops keys found on a cycle. The other
 * methods are independent text, URL, device and activity-launch helpers, and none keep state in
 * this class.
 */
package com.ralbelor.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.JsonReader;
import android.util.JsonToken;
import android.util.Log;
import android.util.Patterns;

import androidx.browser.customtabs.CustomTabsIntent;

import com.ralbelor.ClickApplication;
import com.ralbelor.activity.CallingActivity;
import com.ralbelor.activity.ViewCaseActivity;
import com.ralbelor.app.UserInfo;
import com.ralbelor.procedure.FormulaElement;
import com.ralbelor.procedure.ProcedureManager;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.StringReader;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ScriptableObject;

public class Util {

	/**
	 * Strips Character.isWhitespace characters, tabs and line breaks included: "  ab\n" gives
	 * "ab". A null source throws before the try; an exception while reading returns the source
	 * unchanged.
	 */
	public static CharSequence trim(CharSequence source) {
		int start = 0;
		int end = source.length();
		try {
			while (start < end && Character.isWhitespace(source.charAt(start))) {
				start++;
			}

			while (end > start && Character.isWhitespace(source.charAt(end - 1))) {
				end--;
			}

			return source.subSequence(start, end);
		} catch (Exception e) {
		}
		return source;
	}

	public static int[] toIntArray(List<Integer> list) {
		int len = list.size();
		int[] ret = new int[len];
		for (int i = 0; i < len; i++) {
			ret[i] = list.get(i);
		}
		return ret;

	}

	/**
	 * Null elements add nothing but keep their delimiter: [a, null, b] with "," gives "a,,b". An
	 * empty collection gives "".
	 */
	public static String join(Collection<?> s, String delimiter) {
		StringBuilder builder = new StringBuilder();
		Iterator<?> iter = s.iterator();
		if (iter.hasNext()) {
			Object next = iter.next();
			if (next != null)
				builder.append(next.toString());
		}
		while (iter.hasNext()) {
			builder.append(delimiter);
			Object next = iter.next();
			if (next != null)
				builder.append(next.toString());

		}
		return builder.toString();
	}

	/**
	 * Enters a fresh Rhino context per call at optimization level -1, the interpreted mode Rhino
	 * needs on Android, where generated classes can't be loaded. The result is the formula's value
	 * as a string, or "" when either script fails or the value is NaN. nonConvertParams are added
	 * last, so they replace answers with the same tag.
	 */
	public static String evaluateJsExpression(ProcedureManager procedureManager, String formula,Map<String, Object> nonConvertParams) throws Exception {
		String result;
		Context cx = Context.enter();
		cx.setOptimizationLevel(-1);
		JSHandler.setProcedureManager(procedureManager);
		// The global object is a JSHandler, so a formula calls its functions (showQuestions ...) by name.
		JSHandler scope = new JSHandler();
		cx.initStandardObjects(scope);
		ScriptableObject.defineClass(scope, JSHandler.class);
		// The scope was created with new rather than by Rhino, so it reaches the prototype holding
		// the @JSFunction methods only through this line.
		scope.setPrototype(ScriptableObject.getClassPrototype(scope, "JSHandler"));
		String initialScript = "";

		Map<String, Object> answers = procedureManager.getAnswers();
		if(nonConvertParams != null)
			answers.putAll(nonConvertParams);
		
		for (String tag : answers.keySet()) {
			Object answer = answers.get(tag);
			// List answers become JS string arrays, with backslashes, quotes and line breaks escaped
			// so a value like a"b stays inside its literal. ["x","y"] gives var q5 = ["x","y"]. An
			// empty list gives [""], one empty string, not [].
			if (answer instanceof List) {
				List<String> escaped = new ArrayList<>();
				for (Object o : (List<Object>) answer) {
					String value = o.toString().replace("\\", "\\\\").replaceAll("\"", "\\\\\"").replace("\r", "\\r").replace("\n", "\\n");
					escaped.add(value);
				}
				initialScript += "var " + tag + " = [\"" + join(escaped, "\",\"") + "\"];\n";   // multi select question
			} else {
				// Non-list answers become properties, not script text. A NonConvertParam gives its
				// value as is, and a numeric string becomes a JS number, so "3" and "4" add to 7.
				// Anything else, such as "abc", a null, or a non-String object failing the cast,
				// lands in the catch and is put unchanged.
				try{
					if(answer instanceof NonConvertParam){
						ScriptableObject.putProperty(scope, tag, ((NonConvertParam) answer).getValue());
					}else{
						int value = Integer.parseInt((String)answer);
						ScriptableObject.putProperty(scope, tag, value);
					}

				}catch (Exception ex){
					ScriptableObject.putProperty(scope, tag, answer);
				}
			}
		}
		initialScript += "function sum(arr) {return _.reduce(arr, function(a, b) {return a + b;});};\n";
		try {
			// The variables are defined before the formula runs; both evaluations share one try,
			// so a failure in either returns "".
			cx.evaluateString(scope, initialScript, "jsExpression", 1, null);
			result = Context.toString(cx.evaluateString(scope, formula, "jsExpression", 1, null));
		} catch (Exception e) {
			result = "";
			e.printStackTrace();
			Log.i("AAA", "calculate formula failed: " + formula);
			FirebaseCrashlytics.getInstance().log("calculate formula failed: " + formula);
			FirebaseCrashlytics.getInstance().recordException(e);
		}
		Context.exit();
		// Rhino turns NaN into the text "NaN", so e.g. "abc" * 2 returns "" instead.
		if(result.equals("NaN") )
			return  "";
		
		return result;
	}

	/**
	 * Writes the answers as JavaScript source, one var per tag, instead of setting properties.
	 * Example: "5" gives var q1 = 5;, "ab" gives var q2 = "ab"; with quotes and backslashes
	 * escaped, and a null answer gives var q3 = null;. Strings that don't parse as int, and
	 * NonConvertParam values that are Strings, are quoted. Any other value is written by its
	 * toString.
	 */
	public static String createInitialScript(ProcedureManager procedureManager,Map<String, Object> nonConvertParams){
		String initialScript = "";
		Map<String, Object> answers = procedureManager.getAnswers();
		if(nonConvertParams != null)
			answers.putAll(nonConvertParams);
		for (String tag : answers.keySet()) {
			Object answer = answers.get(tag);
			if (answer instanceof List) {
				List<String> escaped = new ArrayList<>();
				for (Object o : (List<Object>) answer) {
					String value = o.toString().replace("\\", "\\\\").replaceAll("\"", "\\\\\"").replaceAll("\r", "\\\\\r")
							.replaceAll("\n", "\\\\\n");
					escaped.add(value);
				}
				initialScript += String.format("var %s = [\"%s\"]; ", tag, join(escaped, "\",\""));
			} else {
				try{
					if(answer instanceof NonConvertParam)
						answer = ((NonConvertParam) answer).value;
					else if(answer instanceof String)
						answer = Integer.parseInt((String)answer);
				}catch (Exception ignored){
					//deno dau, neu loi roi thi de mac no, dang String
					answer = answer.toString();
				}
				if(answer instanceof String) {
					initialScript += String.format("var %s = \"%s\"; ", tag, ((String) answer).replace("\\", "\\\\").replaceAll("\"", "\\\\\"").replaceAll("\r", "\\\\\r")
							.replaceAll("\n", "\\\\\n"));
				}else {
					initialScript += String.format("var %s = %s;", tag, answer);
				}
			}
		}
		initialScript += "\n";
		return initialScript;
	}

	/**
	 * Wraps a value so both script builders skip the integer parsing they apply to string answers.
	 */
	public static class NonConvertParam{
		private Object value;

		public NonConvertParam(Object value) {
			this.value = value;
		}

		public Object getValue() {
			return value;
		}
	}

	public static String extractUrlInText(String input) {
		Matcher urlMatcher = Pattern.compile("(?:^|[\\W])((ht|f)tp(s?):\\/\\/|www\\.)" + "(([\\w\\-]+\\.){1,}?([\\w\\-.~]+\\/?)*" + "[\\p{Alnum}.,%_=?&#\\-+()\\[\\]\\*$~@!:/{};']*)", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL).matcher(input);
		if (urlMatcher.find()) {
			return input.substring(urlMatcher.start(1), urlMatcher.end());
		}
		return null;
	}
	
	/**
	 * Finds the first # followed by six or three hex digits, trying six first, so "#12ab34;" gives
	 * "#12ab34". With no boundary check, "#abcd" gives "#abc". A null text throws inside the try
	 * and returns null.
	 */
	public static String extractHexColorInText(String text) {
		try {
			Pattern pattern = Pattern.compile("#(?:[0-9a-fA-F]{3}){1,2}");
			Matcher matcher = pattern.matcher(text);
			
			if (matcher.find()) {
				return matcher.group();
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public static boolean isAppInstalled(String uri) {
		PackageManager pm = ClickApplication.getInstance().getPackageManager();
		try {
			pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}


	public static String getUniquePsuedoID() {
		// The expression starts with the string "35", so each length % 10 is appended as one digit
		// rather than added: a board name of 12 characters adds "2". Devices with the same seven
		// digits and the same serial hash get the same id.
		String m_szDevIDShort = "35" +
				Build.BOARD.length()%10 +Build.BRAND.length()%10 +
				Build.CPU_ABI.length()%10 + Build.DEVICE.length()%10 +
				Build.MANUFACTURER.length()%10 +Build.MODEL.length()%10 +
				Build.PRODUCT.length()%10;

		String serial;
		try {
			serial = android.os.Build.class.getField("SERIAL").get(null).toString();
			return new UUID(m_szDevIDShort.hashCode(), serial.hashCode()).toString();
		} catch (Exception exception) {
			// fixed fallback when the serial can't be read
			return new UUID(m_szDevIDShort.hashCode(), -905839116).toString();
		}
	}

	public static boolean isServiceRunning(Class<?> serviceClass) {
		ActivityManager manager = (ActivityManager) ClickApplication.getInstance().getSystemService(android.content.Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (serviceClass.getName().equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

	public static String appendUri(String uri, String appendQuery) {
		try {
			URI oldUri = new URI(uri);

			String newQuery = oldUri.getRawQuery();
			if (newQuery == null) {
				newQuery = appendQuery;
			} else {
				newQuery += "&" + appendQuery;
			}

			// Raw texts, joined as they are: the multi-argument constructor quotes each '%' again.
			String fragment = oldUri.getRawFragment();
			URI newUri = new URI(uri.split("[?#]", 2)[0] + "?" + newQuery + (fragment == null ? "" : "#" + fragment));

			return newUri.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return uri+"?"+appendQuery;
	}


	
	/**
	 * Any URL containing "videochat" anywhere goes to openVideoChat. No FLAG_ACTIVITY_NEW_TASK is
	 * added, so context should be an Activity.
	 */
	public static void openUrl(android.content.Context context,String url) {
		if (url.contains("videochat")) {
			openVideoChat(context,url);		
		} else {
			Intent intent = new Intent(context, ViewCaseActivity.class);		
			intent.putExtra("url", url);
			context.startActivity(intent);			
		}
	}

	/**
	 * Fills the $user_email and $user_name placeholders from the logged-in user. URLs on the fixed
	 * host then open in a Custom Tab with the primary color as toolbar, and any other host opens
	 * in CallingActivity. Any exception, such as no logged-in user or a URL without a host, also
	 * ends in CallingActivity, with the URL as far as it was replaced.
	 */
	public static void openVideoChat(android.content.Context context,String url) {
		try {
			if (url.contains("$user_email")) {
				url = url.replace("$user_email", UserInfo.getUserLoggedIn().email);
			}
			if (url.contains("$user_name")) {
				url = url.replace("$user_name", UserInfo.getUserLoggedIn().userName);
			}
			Uri uri = Uri.parse(url);
			if (uri.getHost().equalsIgnoreCase("videochat.example")) {
				//Open in a custom tab
				CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
				builder.setToolbarColor(ResourceUtil.getPrimaryColor());
				builder.enableUrlBarHiding();
				builder.setShowTitle(true);
				CustomTabsIntent customTabsIntent = builder.build();
				customTabsIntent.launchUrl(context, uri);
			} else {
				//Open inside app
				openCallingActivity(context, url);
			}
		} catch (Exception e) {
			//Open inside app
			openCallingActivity(context, url);
		}
	}

	private static void openCallingActivity(android.content.Context context, String url) {
		Intent intent = new Intent(context, CallingActivity.class);
		intent.putExtra("url", url);
		intent.putExtra("title", "VideoChat");
		context.startActivity(intent);
	}

	public static boolean isValidEmail(CharSequence target) {
		if (TextUtils.isEmpty(target)) {
			return  false;
		} else {
			return Patterns.EMAIL_ADDRESS.matcher(target).matches();
		}
	}
	
	public static String getDeviceId(android.content.Context context) {
		return Util.getUniquePsuedoID();
	}

	public static int getSavedGoal(Activity activity) {
		return 0;
	}

	/**
	 * Each whole-word qN in a formula, where N is the id of a formula element, records this
	 * formula under key N. With elements 2, 3 = "q2+1" and 4 = "q3*q2", this gives 2 → [3, 4] and
	 * 3 → [4]. q12x or aq1 don't match, and ids of elements not in the list are ignored. A formula
	 * whose text can't be read is reported and skipped.
	 */
	public static Map<Integer, List<FormulaElement>> getFormulaDependencies(List<FormulaElement> formulaElements) {

		// map of formula id to the ids of the formulas that reference it
		Map<Integer, List<Integer>> dependencies = new HashMap<>();

		//pattern matching q with any number
		Pattern pattern = Pattern.compile("\\bq(\\d+)\\b");

		// для каждого id вопроса/формулы ищем, если в формулах упоминается он урла подобным образом q2, q3
		//parse all dependencies
		for(FormulaElement element : formulaElements){
			try {
				Matcher matcher = pattern.matcher(element.getFormula());
				while (matcher.find()) {
					Integer dependentId = NumberUtil.parseInt(matcher.group(1));
					// only ids that belong to one of the formula elements are kept
					for (FormulaElement formulaElement : formulaElements) {
						if (formulaElement.id == dependentId) {
							List<Integer> dependents = dependencies.get(dependentId);

							if (dependents == null) {
								dependents = new ArrayList<>();
							}
							// Do not add duplicate dependencies
							if (!dependents.contains(element.id)) {
								dependents.add(element.id);
							}

							dependencies.putIfAbsent(dependentId, dependents);
							break;
						}
					}
				}
			}catch (Exception ignored){
				ignored.printStackTrace();
				FirebaseCrashlytics.getInstance().recordException(ignored);
			}
		}

		// remove from the dependencies map the entries that are part of a circular dependency
		removeCircularDependencies(dependencies);

		// Create a map of dependencies with elements, instead of the ids of those
		Map<Integer, List<FormulaElement>> updatedDependencies = new HashMap<>();
		for (Map.Entry<Integer, List<Integer>> entry : dependencies.entrySet()) {
			List<FormulaElement> elements = new ArrayList<>();
			for (Integer id : entry.getValue()) {
				for (FormulaElement element : formulaElements) {
					if (element.id == id) {
						elements.add(element);
						break;
					}
				}
			}
			updatedDependencies.put(entry.getKey(), elements);
		}

		return updatedDependencies;
	}

	/**
	 * Depth-first search. visited is shared across every key checked by
	 * removeCircularDependencies, so a node reached before returns false. stack holds the current
	 * path, so meeting a neighbor already on it means a cycle.
	 */
	public static boolean hasCircularDependency(Map<Integer, List<Integer>> dependencies, Integer id, Set<Integer> visited, Set<Integer> stack) {
		if (visited.contains(id)) {
			return false;
		} else {
			visited.add(id);
			stack.add(id);
			if (dependencies.containsKey(id)) {
				for (Integer neighbor : dependencies.get(id)) {
					if (!visited.contains(neighbor) && hasCircularDependency(dependencies, neighbor, visited, stack)) {
						return true;
					} else if (stack.contains(neighbor)) {
						return true;
					}
				}
			}
			stack.remove(id);
			return false;
		}
	}

	/**
	 * Example: 2 → [3] and 3 → [2]. Key 2 walks to 3, finds 2 on the stack and is removed. Key 3
	 * is already visited and stays, so 3 → [2] is kept. Which key of a cycle goes depends on the
	 * map's iteration order.
	 */
	public static void removeCircularDependencies(Map<Integer, List<Integer>> dependencies) {
		Set<Integer> visited = new HashSet<>();
		Set<Integer> stack = new HashSet<>();

		List<Integer> keysToRemove = new ArrayList<>();
		for (Integer id : dependencies.keySet()) {
			if (hasCircularDependency(dependencies, id, visited, stack)) {
				keysToRemove.add(id);
				Log.i("AAA","hasCircularDependency: "+id);
			}
			// A true return leaves its path on the stack; the next key starts a new path.
			stack.clear();
		}

		for (Integer key : keysToRemove) {
			dependencies.remove(key);
		}
	}

	/**
	 * Returns the decoded text when json is a JSON string literal, so a quoted "a\nb" with an
	 * escaped n gives a, a line break, b. Objects, arrays, numbers and null return the input
	 * unchanged. Lenient mode also accepts single-quoted strings.
	 */
	public static String convertJsonStringToString(String json){
		JsonReader reader = new JsonReader(new StringReader(json));
		reader.setLenient(true);
		try {
			if (!(reader.peek() == JsonToken.NULL)) {
				if (reader.peek() == JsonToken.STRING) {
					String wasString = reader.nextString();
					if (wasString != null) {
						return wasString;
					}
				}
			}
		} catch (Exception ignored) {
			ignored.printStackTrace();
		} finally {
			try {
				reader.close();
			} catch (Exception ignored) {
			}
		}
		return json;
	}

	/**
	 * Reads three comma-separated rationals, each "numerator/denominator", as degrees, minutes and
	 * seconds. "40/1,26/1,4620/100" gives 40 + 26/60 + 46.2/3600 ≈ 40.44617. A part without its
	 * slash throws ArrayIndexOutOfBoundsException, and a non-number throws NumberFormatException,
	 * both to the caller. A zero denominator gives Infinity or NaN.
	 */
	public static double convertToDegree(String stringDMS) {
		String[] DMS = stringDMS.split(",", 3);

		String[] stringD = DMS[0].split("/", 2);
		double d0 =  Double.parseDouble(stringD[0]);
		double d1 =  Double.parseDouble(stringD[1]);
		double D = d0 / d1;

		String[] stringM = DMS[1].split("/", 2);
		double m0 =  Double.parseDouble(stringM[0]);
		double m1 =  Double.parseDouble(stringM[1]);
		double M = m0 / m1;

		String[] stringS = DMS[2].split("/", 2);
		double s0 =  Double.parseDouble(stringS[0]);
		double s1 =  Double.parseDouble(stringS[1]);
		double S = s0 / s1;
		return (D + (M / 60.0) + (S / 3600.0));
	}
}
