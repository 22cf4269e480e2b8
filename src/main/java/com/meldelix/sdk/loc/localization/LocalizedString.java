/*
 * Resolves one translated string, stored as a database row, into final display text. The
 * constructor loads the original text, the gender and any keyed variation columns from a Cursor,
 * plus an optional JSON array of variations. toString takes those variations as candidate choices
 * and lets each supplied token narrow them: LocalizationToken values match on grammatical
 * attributes, and an Integer "count" matches on singular or plural. It also records each token's
 * replacement text. When one distinct choice remains, its placeholder attributes are stripped and
 * the SubstituterSimple fills in the replacements; otherwise the original is returned. The locale,
 * silent and possessive flags are static, so all instances share them and each toString call
 * rewrites them.
 */
package com.meldelix.sdk.loc.localization;

import android.database.Cursor;

import com.meldelix.sdk.loc.localization.substitution.SubstituterSimple;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

@SuppressWarnings("unchecked")
public class LocalizedString
{
	private final static String TAG = LocalizedString.class.getSimpleName();

	/**
	 * Column names read from the Cursor; each FIELD_ variation column is stored in the variations
	 * map under the matching KEY_ name, which is the column name without its "variation_" prefix.
	 */
	public final static String FIELD_ORIGINAL               = "original";
	public final static String FIELD_GENDER                 = "gender";
	public final static String FIELD_DEFINITE_SINGULAR      = "variation_definite_singular";
	public final static String FIELD_DEFINITE_PLURAL        = "variation_definite_plural";
	public final static String FIELD_INDEFINITE_SINGULAR    = "variation_indefinite_singular";
	public final static String FIELD_INDEFINITE_PLURAL      = "variation_indefinite_plural";
	public final static String FIELD_SINGULAR               = "variation_singular";
	public final static String FIELD_PLURAL                 = "variation_plural";
	public final static String FIELD_VARIATIONS             = "variations";
	public final static String FIELD_DEFINITE_SINGULAR_ACCUSATIVE   = "variation_definite_singular_accusative";
	public final static String FIELD_DEFINITE_PLURAL_ACCUSATIVE     = "variation_definite_plural_accusative";
	public final static String FIELD_INDEFINITE_SINGULAR_ACCUSATIVE = "variation_indefinite_singular_accusative";
	public final static String FIELD_INDEFINITE_PLURAL_ACCUSATIVE   = "variation_indefinite_plural_accusative";
	public final static String FIELD_SINGULAR_ACCUSATIVE    = "variation_singular_accusative";
	public final static String FIELD_PLURAL_ACCUSATIVE      = "variation_plural_accusative";
	public final static String FIELD_SINGULAR_NOMINATIVE    = "variation_singular_nominative";
	public final static String FIELD_SINGULAR_GENITIVE      = "variation_singular_genitive";
	public final static String FIELD_SINGULAR_LOCATIVE      = "variation_singular_locative";
	public final static String FIELD_PLURAL_NOMINATIVE      = "variation_plural_nominative";
	public final static String FIELD_PLURAL_GENITIVE        = "variation_plural_genitive";
	public final static String FIELD_PLURAL_LOCATIVE        = "variation_plural_locative";
	public final static String FIELD_FEW_ACCUSATIVE         = "variation_few_accusative";
	public final static String FIELD_FEW_NOMINATIVE         = "variation_few_nominative";
	public final static String FIELD_FEW_GENITIVE           = "variation_few_genitive";
	public final static String FIELD_FEW_LOCATIVE           = "variation_few_locative";
	public final static String FIELD_DEFINITE_SINGULAR_NOMINATIVE   = "variation_definite_singular_nominative";
	public final static String FIELD_DEFINITE_SINGULAR_GENITIVE     = "variation_definite_singular_genitive";
	public final static String FIELD_DEFINITE_PLURAL_NOMINATIVE     = "variation_definite_plural_nominative";
	public final static String FIELD_DEFINITE_PLURAL_GENITIVE       = "variation_definite_plural_genitive";
	public final static String FIELD_INDEFINITE_SINGULAR_NOMINATIVE = "variation_indefinite_singular_nominative";
	public final static String FIELD_INDEFINITE_SINGULAR_GENITIVE   = "variation_indefinite_singular_genitive";
	public final static String FIELD_INDEFINITE_PLURAL_NOMINATIVE   = "variation_indefinite_plural_nominative";
	public final static String FIELD_INDEFINITE_PLURAL_GENITIVE     = "variation_indefinite_plural_genitive";
	public final static String FIELD_TWO_ACCUSATIVE                 = "variation_two_accusative";
	public final static String FIELD_TWO_NOMINATIVE                 = "variation_two_nominative";
	public final static String FIELD_TWO_GENITIVE                   = "variation_two_genitive";
	public final static String FIELD_DEFINITE_TWO_ACCUSATIVE        = "variation_definite_two_accusative";
	public final static String FIELD_DEFINITE_TWO_NOMINATIVE        = "variation_definite_two_nominative";
	public final static String FIELD_DEFINITE_TWO_GENITIVE          = "variation_definite_two_genitive";
	public final static String FIELD_INDEFINITE_TWO_ACCUSATIVE      = "variation_indefinite_two_accusative";
	public final static String FIELD_INDEFINITE_TWO_NOMINATIVE      = "variation_indefinite_two_nominative";
	public final static String FIELD_INDEFINITE_TWO_GENITIVE        = "variation_indefinite_two_genitive";

	/**
	 * Keys of _variationsMap. Only the map's values become choices, so these keys matter to
	 * getVariation and to code that fills the map directly.
	 */
	public final static String KEY_DEFINITE_SINGULAR                = "definite_singular";
	public final static String KEY_DEFINITE_PLURAL                  = "definite_plural";
	public final static String KEY_INDEFINITE_SINGULAR              = "indefinite_singular";
	public final static String KEY_INDEFINITE_PLURAL                = "indefinite_plural";
	public final static String KEY_SINGULAR                         = "singular";
	public final static String KEY_PLURAL                           = "plural";
	public final static String KEY_DEFINITE_SINGULAR_ACCUSATIVE     = "definite_singular_accusative";
	public final static String KEY_DEFINITE_PLURAL_ACCUSATIVE       = "definite_plural_accusative";
	public final static String KEY_INDEFINITE_SINGULAR_ACCUSATIVE   = "indefinite_singular_accusative";
	public final static String KEY_INDEFINITE_PLURAL_ACCUSATIVE     = "indefinite_plural_accusative";
	public final static String KEY_SINGULAR_ACCUSATIVE              = "singular_accusative";
	public final static String KEY_PLURAL_ACCUSATIVE                = "plural_accusative";
	public final static String KEY_SINGULAR_NOMINATIVE              = "singular_nominative";
	public final static String KEY_SINGULAR_GENITIVE                = "singular_genitive";
	public final static String KEY_SINGULAR_LOCATIVE                = "singular_locative";
	public final static String KEY_PLURAL_NOMINATIVE                = "plural_nominative";
	public final static String KEY_PLURAL_GENITIVE                  = "plural_genitive";
	public final static String KEY_PLURAL_LOCATIVE                  = "plural_locative";
	public final static String KEY_FEW_ACCUSATIVE                   = "few_accusative";
	public final static String KEY_FEW_NOMINATIVE                   = "few_nominative";
	public final static String KEY_FEW_GENITIVE                     = "few_genitive";
	public final static String KEY_FEW_LOCATIVE                     = "few_locative";
	public final static String KEY_DEFINITE_SINGULAR_NOMINATIVE     = "definite_singular_nominative";
	public final static String KEY_DEFINITE_SINGULAR_GENITIVE       = "definite_singular_genitive";
	public final static String KEY_DEFINITE_PLURAL_NOMINATIVE       = "definite_plural_nominative";
	public final static String KEY_DEFINITE_PLURAL_GENITIVE         = "definite_plural_genitive";
	public final static String KEY_INDEFINITE_SINGULAR_NOMINATIVE   = "indefinite_singular_nominative";
	public final static String KEY_INDEFINITE_SINGULAR_GENITIVE     = "indefinite_singular_genitive";
	public final static String KEY_INDEFINITE_PLURAL_NOMINATIVE     = "indefinite_plural_nominative";
	public final static String KEY_INDEFINITE_PLURAL_GENITIVE       = "indefinite_plural_genitive";
	public final static String KEY_TWO_ACCUSATIVE                   = "two_accusative";
	public final static String KEY_TWO_NOMINATIVE                   = "two_nominative";
	public final static String KEY_TWO_GENITIVE                     = "two_genitive";
	public final static String KEY_DEFINITE_TWO_ACCUSATIVE          = "definite_two_accusative";
	public final static String KEY_DEFINITE_TWO_NOMINATIVE          = "definite_two_nominative";
	public final static String KEY_DEFINITE_TWO_GENITIVE            = "definite_two_genitive";
	public final static String KEY_INDEFINITE_TWO_ACCUSATIVE        = "indefinite_two_accusative";
	public final static String KEY_INDEFINITE_TWO_NOMINATIVE        = "indefinite_two_nominative";
	public final static String KEY_INDEFINITE_TWO_GENITIVE          = "indefinite_two_genitive";

	private static final String INDEFINITE = "indefinite";
	private static final String DEFINITE = "definite";
	private static final String PLURAL = "plural";
	private static final String SINGULAR = "singular";
	private static final String ZERO = "zero";
	private static final String TWO = "two";
	private static final String FEW = "few";
	private static final String ACCUSATIVE = "accusative";
	private static final String NOMINATIVE = "nominative";
	private static final String GENITIVE = "genitive";
	private static final String LOCATIVE = "locative";

	/**
	 * Attributes that may be handed on to a LocalizationToken. processToken narrows a copy to
	 * those present in every matching placeholder: {item,definite,singular} and
	 * {item,definite,plural} leave only definite.
	 */
	private static Set<String> propagatedAttributes = new HashSet<String>();
	static {
		propagatedAttributes.add(INDEFINITE);
		propagatedAttributes.add(DEFINITE);
		propagatedAttributes.add(PLURAL);
		propagatedAttributes.add(SINGULAR);
		propagatedAttributes.add(ZERO);
		propagatedAttributes.add(TWO);
		propagatedAttributes.add(FEW);
	}

	/**
	 * Maps "select:X" selectors to case names; stripCases then removes the first entry found in
	 * cases from a placeholder's attributes and reports it as that placeholder's case.
	 */
	protected static Map<String, String> caseTransforms = new HashMap<String, String>();
	protected static HashSet<String>     cases          = new HashSet<String>();
	/**
	 * CASE_NA is itself in cases, so the D, I, V and P selectors are stripped like real cases and
	 * reach the token as "n/a".
	 */
	public static final String CASE_NA = "n/a";

	/**
	 * Locales in which a token flagged "possessive" has its text passed through
	 * SubstituterSimple.makePossessive.
	 */
	protected static Set<String> possessiveLocales = new HashSet<String>();

	static {
		cases.add(ACCUSATIVE);
		cases.add(NOMINATIVE);
		cases.add(GENITIVE);
		cases.add(LOCATIVE);
		cases.add(CASE_NA);

		caseTransforms.put("select:A", ACCUSATIVE);
		caseTransforms.put("select:N", NOMINATIVE);
		caseTransforms.put("select:G", GENITIVE);
		caseTransforms.put("select:L", LOCATIVE);
		caseTransforms.put("select:D", CASE_NA);    // dative
		caseTransforms.put("select:I", CASE_NA);
		caseTransforms.put("select:V", CASE_NA);
		caseTransforms.put("select:P", CASE_NA);

		possessiveLocales.add("en_US");
		possessiveLocales.add("de_DE");
		possessiveLocales.add("da_DK");
		possessiveLocales.add("nl_NL");
		possessiveLocales.add("nb_NO");
		possessiveLocales.add("sv_SE");
		possessiveLocales.add("fr_FR");
	}

	/**
	 * Keyed variations; when non-empty they are used as choices in place of _variationsArray.
	 */
	protected Map<String, String>  _variationsMap = new HashMap<String, String>();
	protected String _original;

	private String                 _gender;
	/**
	 * Set only when the variations blob parses as a JSON array; while it is set, getVariation
	 * returns its key unchanged.
	 */
	private JSONArray              _variationsArray;
	/**
	 * Recreated on every processToken call with the Localization passed in, and used only to
	 * format Integer token values.
	 */
	private Formatter              _formatter;

	/**
	 * Static, so shared by every instance: toString sets locale from Localization._locale, and
	 * silent and possessive are cleared before each token and set by stripCases while that token
	 * is processed.
	 */
	static String locale;
	static boolean silent;
	static boolean possessive;

	/**
	 * When enabled, a non-LocalizationToken value under the key "count" also picks the singular or
	 * plural choice.
	 */
	static boolean ZL_COUNT_TOKENS_ENABLED = true;
	static String  ZL_COUNT_TOKEN_NAME = "count";

	public LocalizedString(Cursor cursor)
	{
		// With a null cursor every field keeps its default, leaving the original to be set
		// directly as the subclass does.
		if (cursor != null)
		{
			int columnIndex  = -1;
			byte[] blob      = null;
			String variations = null;

			columnIndex = cursor.getColumnIndex(FIELD_ORIGINAL);
			_original = cursor.getString(columnIndex);

			columnIndex = cursor.getColumnIndex(FIELD_GENDER);
			_gender = cursor.getString(columnIndex);

			// getString skips absent columns and null values, so the map holds only the variations
			// this row actually has.
			getString(cursor, FIELD_SINGULAR,                 SINGULAR);
			getString(cursor, FIELD_PLURAL,                   PLURAL);
			getString(cursor, FIELD_DEFINITE_SINGULAR,        KEY_DEFINITE_SINGULAR);
			getString(cursor, FIELD_DEFINITE_PLURAL,          KEY_DEFINITE_PLURAL);
			getString(cursor, FIELD_INDEFINITE_SINGULAR,      KEY_INDEFINITE_SINGULAR);
			getString(cursor, FIELD_INDEFINITE_PLURAL,        KEY_INDEFINITE_PLURAL);

			getString(cursor, FIELD_DEFINITE_SINGULAR_ACCUSATIVE,   KEY_DEFINITE_SINGULAR_ACCUSATIVE);
			getString(cursor, FIELD_DEFINITE_PLURAL_ACCUSATIVE,     KEY_DEFINITE_PLURAL_ACCUSATIVE);
			getString(cursor, FIELD_INDEFINITE_SINGULAR_ACCUSATIVE, KEY_INDEFINITE_SINGULAR_ACCUSATIVE);
			getString(cursor, FIELD_INDEFINITE_PLURAL_ACCUSATIVE,   KEY_INDEFINITE_PLURAL_ACCUSATIVE);
			getString(cursor, FIELD_SINGULAR_ACCUSATIVE,            KEY_SINGULAR_ACCUSATIVE);
			getString(cursor, FIELD_PLURAL_ACCUSATIVE,              KEY_PLURAL_ACCUSATIVE);

			getString(cursor, FIELD_SINGULAR_NOMINATIVE,    KEY_SINGULAR_NOMINATIVE);
			getString(cursor, FIELD_SINGULAR_GENITIVE,      KEY_SINGULAR_GENITIVE);
			getString(cursor, FIELD_SINGULAR_LOCATIVE,      KEY_SINGULAR_LOCATIVE);
			getString(cursor, FIELD_PLURAL_NOMINATIVE,      KEY_PLURAL_NOMINATIVE);
			getString(cursor, FIELD_PLURAL_GENITIVE,        KEY_PLURAL_GENITIVE);
			getString(cursor, FIELD_PLURAL_LOCATIVE,        KEY_PLURAL_LOCATIVE);

			getString(cursor, FIELD_FEW_ACCUSATIVE,         KEY_FEW_ACCUSATIVE);
			getString(cursor, FIELD_FEW_NOMINATIVE,         KEY_FEW_NOMINATIVE);
			getString(cursor, FIELD_FEW_GENITIVE,           KEY_FEW_GENITIVE);
			getString(cursor, FIELD_FEW_LOCATIVE,           KEY_FEW_LOCATIVE);

			getString(cursor, FIELD_DEFINITE_SINGULAR_NOMINATIVE,   KEY_DEFINITE_SINGULAR_NOMINATIVE);
			getString(cursor, FIELD_DEFINITE_SINGULAR_GENITIVE,     KEY_DEFINITE_SINGULAR_GENITIVE);
			getString(cursor, FIELD_DEFINITE_PLURAL_NOMINATIVE,     KEY_DEFINITE_PLURAL_NOMINATIVE);
			getString(cursor, FIELD_DEFINITE_PLURAL_GENITIVE,       KEY_DEFINITE_PLURAL_GENITIVE);
			getString(cursor, FIELD_INDEFINITE_SINGULAR_NOMINATIVE, KEY_INDEFINITE_SINGULAR_NOMINATIVE);
			getString(cursor, FIELD_INDEFINITE_SINGULAR_GENITIVE,   KEY_INDEFINITE_SINGULAR_GENITIVE);
			getString(cursor, FIELD_INDEFINITE_PLURAL_NOMINATIVE,   KEY_INDEFINITE_PLURAL_NOMINATIVE);
			getString(cursor, FIELD_INDEFINITE_PLURAL_GENITIVE,     KEY_INDEFINITE_PLURAL_GENITIVE);
			getString(cursor, FIELD_TWO_ACCUSATIVE,                 KEY_TWO_ACCUSATIVE);
			getString(cursor, FIELD_TWO_NOMINATIVE,                 KEY_TWO_NOMINATIVE);
			getString(cursor, FIELD_TWO_GENITIVE,                   KEY_TWO_GENITIVE);
			getString(cursor, FIELD_DEFINITE_TWO_ACCUSATIVE,        KEY_DEFINITE_TWO_ACCUSATIVE);
			getString(cursor, FIELD_DEFINITE_TWO_NOMINATIVE,        KEY_DEFINITE_TWO_NOMINATIVE);
			getString(cursor, FIELD_DEFINITE_TWO_GENITIVE,          KEY_DEFINITE_TWO_GENITIVE);
			getString(cursor, FIELD_INDEFINITE_TWO_ACCUSATIVE,      KEY_INDEFINITE_TWO_ACCUSATIVE);
			getString(cursor, FIELD_INDEFINITE_TWO_NOMINATIVE,      KEY_INDEFINITE_TWO_NOMINATIVE);
			getString(cursor, FIELD_INDEFINITE_TWO_GENITIVE,        KEY_INDEFINITE_TWO_GENITIVE);

			columnIndex = cursor.getColumnIndex(FIELD_VARIATIONS);
			// The blob is decoded with the platform default charset; text not starting with "[" or
			// failing to parse leaves _variationsArray null, and a parse error is swallowed.
			blob  = cursor.getBlob(columnIndex);
			variations = null;
			if (blob != null)
			{
				variations = new String(blob);
			}

			try
			{
				if (variations != null && variations.startsWith("["))
				{
					_variationsArray = new JSONArray(variations);
				}
			}
			catch (JSONException e)
			{
			}
		}
	}

	private boolean containsAttributes(String original)
	{
		// True for non-empty text with at least one '{', the sign that placeholders may carry
		// attributes worth stripping.
		return (original != null) && (original.length() != 0) && (original.indexOf("{") >= 0);
	}

	/**
	 * Copies one column into _variationsMap under key, doing nothing when the column is absent
	 * (index below zero) or its value is null.
	 */
	private void getString(Cursor cursor, String columnName, String key)
	{
		int columnIndex = cursor.getColumnIndex(columnName);
		String data = null;
		if (columnIndex >= 0)
		{
			data = cursor.getString(columnIndex);
			if (data != null)
			{
				_variationsMap.put(key, data);
			}
		}
	}

	/**
	 * Returns the text inside each brace pair with spaces removed, in order of appearance: "The
	 * {item, definite} is here" yields ["item,definite"].
	 */
	private ArrayList<String> parsePlaceholders(String choice)
	{
		ArrayList<String> placeholders = new ArrayList<String>();

		// collect the text between each pair of braces, leaving out spaces
		StringBuilder sb = new StringBuilder();
		boolean closed = false;
		boolean open = false;
		for (int i = 0; i < choice.length(); i++)
		{
			char c = choice.charAt(i);
			// The '}' test comes before the append and the '{' test after it, so neither brace
			// ends up in the collected text.
			if (c == '}')
			{
				// A '}' with no '{' before it still adds an entry, the empty string.
				placeholders.add(sb.toString().trim());
				closed = true;
				open = false;
				sb = new StringBuilder();
			}
			if (open && !closed && c != ' ')
			{
				sb.append(c);
			}
			if (c == '{')
			{
				closed = false;
				open = true;
			}
		}
		return placeholders;
	}

	/**
	 * Records in replacements the text for one token and, where its placeholders carry attributes,
	 * prunes choices in place to the matching ones. Choices are narrowed token by token, so each
	 * call sees the choices left by the tokens before it.
	 */
	private void processToken(Object token, ArrayList<String> choices, String key, String kcommaSearch, Map<String, String> replacements, SubstituterSimple subs, Localization localization) 
	{
		_formatter = new Formatter(localization);
		if (token instanceof LocalizationToken)
		{
			ArrayList<ArrayList<String>> allAttributes = new ArrayList<ArrayList<String>>();
			ArrayList<String> allCases = new ArrayList<String>();

			Set<String> attributesToPropagate = new HashSet<String>(propagatedAttributes);

			boolean foundRule = false;
			Iterator<String> choiceIter = choices.iterator();
			while (choiceIter.hasNext())
			{
				String choice = choiceIter.next();

				ArrayList<String> placeholders = parsePlaceholders(choice);

				for (String placeholder : placeholders)
				{
					// Only placeholders naming this key match, either exactly or followed by a
					// comma, so the key "item" does not match "{items,plural}".
					if (!placeholder.equals(key) && !placeholder.startsWith(kcommaSearch))
					{
						continue;
					}

					foundRule = true;

					ArrayList<String> attributes = null;

					// A matching placeholder without a comma still counts as a rule, but adds no
					// attributes or case.
					int commaIndex = placeholder.indexOf(',');

					if (commaIndex > -1)
					{
						String list = placeholder.substring(commaIndex + 1);
						String[] attr = list.split(",");
						ArrayList<String> inputAttributes = new ArrayList<String>();
						for (String a : attr)
						{
							inputAttributes.add(a.trim());
						}

						// Example: "{item,definite,select:A}" gives ["definite","select:A"],
						// transformed to ["definite","accusative"]; stripCases then returns
						// "accusative" and leaves ["definite"].
						transformAttributes(inputAttributes);

						String actualCase = stripCases(inputAttributes);
						attributes = inputAttributes;
						attributesToPropagate.retainAll(attributes);
						allAttributes.add(attributes);
						allCases.add(actualCase);
					}
				}
			}

			if (foundRule)
			{
				LocalizationToken loctoken;
				if (token instanceof LocalizationObjectToken)
				{
					loctoken = (LocalizationObjectToken)token;
				}
				else
				{
					loctoken = (LocalizationToken) token;
				}

				ArrayList<String> actualCases = new ArrayList<String>();

				if (allAttributes.size() > 0)
				{
					// Positions in the returned index list count attributed placeholders in the
					// order they were found, and are used as positions in both choices and
					// allCases.
					loctoken.addAttributes(attributesToPropagate);
					ArrayList<Integer> selected = loctoken.filterIndexes(allAttributes, false);
					ArrayList<String> tmp = new ArrayList<String>();
					// When nothing is selected, the first choice is kept.
					if (selected.isEmpty())
					{
						selected.add(0);
					}
					Iterator<Integer> arrayIter = selected.iterator();
					while (arrayIter.hasNext())
					{
						int index = arrayIter.next();
						// An index past the end of choices ends the selection there.
						if (index >= choices.size())
						{
							break;
						}

						tmp.add(choices.get(index));

						if (allCases.get(index) != null)
						{
							actualCases.add(allCases.get(index));
						}
					}
					choices.clear();
					choices.addAll(tmp);
				}

				// silent and possessive were set by stripCases for this token only, since toString
				// clears them before each token.
				if (silent)
				{
					replacements.put(key, "");
				}
				else
				{
					replacements.put(key, loctoken.string(actualCases));
				}

				// In the listed locales, the possessive form replaces whatever was stored just
				// above, including the empty text of a silent token.
				if (possessive && possessiveLocales.contains(locale))
				{
					replacements.put(key, subs.makePossessive(loctoken.string(actualCases)));
				}
			}
		}
		else
		{
			// Count selection: collects the attributes of each "count" placeholder, without
			// stripping cases, to pick the singular or plural choice.
			if(ZL_COUNT_TOKENS_ENABLED && ZL_COUNT_TOKEN_NAME.equals(key))
			{
				
				ArrayList<ArrayList<String>> actualAttributes = new ArrayList<ArrayList<String>>();
				// Build the array of all plural tags
				Iterator<String> choiceIter = choices.iterator();
				while (choiceIter.hasNext())
				{
					String choice = choiceIter.next();
					ArrayList<String> placeholders = parsePlaceholders(choice);

					for (String placeholder : placeholders)
					{
						if (!placeholder.equals(key) && !placeholder.startsWith(kcommaSearch))
						{
							continue;
						}
						int commaIndex = placeholder.indexOf(',');
						if ( commaIndex > -1)
						{
							//ok.. we have a plural tag
							String list = placeholder.substring(commaIndex + 1);
							String[] attr = list.split(",");
							ArrayList<String> inputAttributes = new ArrayList<String>();
							for (String a : attr)
							{
								inputAttributes.add(a.trim());
							}

							transformAttributes(inputAttributes);
							actualAttributes.add(inputAttributes);
						}
					}
				}
				
				//get the desired tag based on count
				Set<String> pluralSet = new HashSet<String>();
				// The count value must be an Integer, or this cast throws ClassCastException. The
				// sign is dropped, so -1 selects singular, while 0 and 2 select plural.
				int count = Math.abs((Integer)token);
				if(count == 1)
				{
					pluralSet.add(SINGULAR);
				}
				else
				{
					pluralSet.add(PLURAL);
				}

				//adjust our choice array so that it has only the desired selection
				ArrayList<Integer> selected = new ArrayList<Integer>();

				if( actualAttributes != null )
				{
					//get the desired index in our choices array based on the plural tag summary above.									
					for(int tagArrIndex=0; tagArrIndex < actualAttributes.size(); tagArrIndex += 1 )
					{
						ArrayList<String> tagSet = actualAttributes.get(tagArrIndex);
						// A placeholder matches only if all of its attributes are in pluralSet:
						// with count 3, "{count,plural} items" matches and "{count,singular} item"
						// does not.
						if( pluralSet.containsAll( tagSet ) )
						{
							selected.add(tagArrIndex);
						}
					}
				}

				//based of selected index prune out other choices
				ArrayList<String> tmp = new ArrayList<String>();

				Iterator<Integer> arrayIter = selected.iterator();
				while (arrayIter.hasNext())
				{
					int index = arrayIter.next();
					if (index >= choices.size())
					{
						break;
					}

					tmp.add(choices.get(index));
				}
				// If no placeholder matches, all choices are kept, and toString falls back to the
				// original when they differ.
				if (!tmp.isEmpty())
				{
					choices.clear();
					choices.addAll(tmp);
				}
			}
			// integers are stored as number-formatted strings
			if (token instanceof Integer)
			{
				int value = (Integer)token;
				replacements.put(key, _formatter.formatNumber(String.valueOf(value), "number", false));
			}
			else
			{
				replacements.put(key, token.toString());
			}
		}
	}

	/**
	 * Keeps each brace's key and drops spaces and everything from its first comma to the '}':
	 * "{count, plural} items" becomes "{count} items".
	 */
	private String stripAttributes(String text)
	{
		String output = text;

		if (containsAttributes(text))
		{
			StringBuilder sb = new StringBuilder();
			boolean eatcases = false;
			boolean attributes = false;

			for (int i = 0; i < text.length(); i++)
			{
				char c = text.charAt(i);
				if (c == '{')
				{
					attributes = true;
				}
				else if (c == '}')
				{
					attributes = false;
					eatcases = false;
				}
				else if (attributes)
				{
					if (eatcases)
					{
						continue;
					}
					else if (c == ' ')
					{
						continue;
					}
					else if (c == ',')
					{
						eatcases = true;
						continue;
					}
				}
				sb.append(c);
			}
			output = sb.toString();
		}
		return output;
	}

	/**
	 * Removes the first case attribute and returns it, or null when there is none. "silent" and
	 * "possessive" met before that case are removed and set the static flags; attributes after the
	 * case are not examined.
	 */
	private String stripCases(ArrayList<String> inputAttributes)
	{
		String actualCase = null;
		Iterator<String> attrIter = inputAttributes.iterator();
		while (attrIter.hasNext())
		{
			String attr = attrIter.next();
			if (cases.contains(attr))
			{
				actualCase = attr;
				attrIter.remove();
				break;
			}
			else if (attr.equals("silent"))
			{
				silent = true;
				attrIter.remove();
			}
			else if (attr.equals("possessive"))
			{
				possessive = true;
				attrIter.remove();
			}
		}
		return actualCase;
	}

	/**
	 * Replaces each "select:X" selector in place with its case name; other attributes are left as
	 * they are.
	 */
	private void transformAttributes(ArrayList<String> inputAttributes)
	{
		for (int i = 0; i < inputAttributes.size(); i++)
		{
			String current = inputAttributes.get(i);
			String transformed = caseTransforms.get(current);
			if (transformed != null)
			{
				inputAttributes.set(i, transformed);
			}
		}
	}

	/**
	 * First element of the JSON variations as a string, or null when there is no array or it is
	 * empty.
	 */
	public String getFirstVariation()
	{
		String v = null;
		if (_variationsArray != null && _variationsArray.length() > 0)
		{
			v = _variationsArray.optString(0);
		}
		return v;
	}

	public String getGender()
	{
		return _gender;
	}

	public String getOriginal()
	{
		return _original;
	}

	/**
	 * Without a JSON array, returns the map's variation for key, or null if there is none; with
	 * one, returns key itself.
	 */
	public String getVariation(String key)
	{
		if (_variationsArray == null)
		{
			key = _variationsMap.get(key);
		}
		return key;
	}

	/**
	 * Keyed variations take precedence, then the JSON array, then the original alone. The map is a
	 * HashMap, so choice order does not follow column order, and the index-based pruning in
	 * processToken works on that order.
	 */
	protected ArrayList<String> initializeChoices()
	{
		ArrayList<String> choices = new ArrayList<String>();

		if (_variationsMap.size() > 0)
		{
			Iterator<Map.Entry<String, String>> iterator = _variationsMap.entrySet().iterator();
			Map.Entry<String,String> entry = null;
			while (iterator.hasNext())
			{
				entry = iterator.next();
				choices.add(entry.getValue());
			}
		}
		else if (_variationsArray != null)
		{
			for (int i = 0; i < _variationsArray.length(); i++)
			{
				// Array elements must be strings or null; null elements are skipped.
				String choiceString = (String)_variationsArray.opt(i);
				if (choiceString != null)
				{
					choices.add(choiceString);
				}
			}
		}
		else
		{
			choices.add(_original);
		}

		return choices;
	}

	public void setGender(String a_gender)
	{
		_gender = a_gender;
	}

	public void setOriginal(String a_original)
	{
		_original = a_original;
	}

	/**
	 * Without a substituter, returns the original untouched. Otherwise it narrows the choices with
	 * every token and then fills the single remaining text with the token replacements.
	 */
	public String toString(Map<String, ? extends Object> tokenstring, SubstituterSimple subs, Localization localization)
	{
		String result = null;
		if (subs == null)
		{
			result = _original;
		}
		else
		{
			ArrayList<String> choices = initializeChoices();
			HashMap<String, String> replacements = new HashMap<String, String>();

			locale = Localization._locale;

			if (tokenstring != null)
			{
				Iterator<? extends Map.Entry<String, ? extends Object>> iterator = tokenstring.entrySet().iterator();
				while (iterator.hasNext())
				{
					Map.Entry<String, ? extends Object> entry = iterator.next();
					String key = entry.getKey();
					// Flags are cleared per token so that "silent" or "possessive" on one key's
					// placeholder does not carry over to the next key.
					possessive = false;
					silent = false;
					String kcommaSearch = String.format("%s,", key);
					processToken(entry.getValue(), choices, key, kcommaSearch, replacements, subs, localization);
				}
			}

			// Several differing choices mean the tokens did not single one out, so the original is
			// returned; identical duplicates count as one.
			if (choices.size() > 1)
			{
				// check to see if all the choices are the same
				String compare = choices.get(0);
				boolean allSame = true;
				for (String choice : choices)
				{
					if (!compare.equals(choice))
					{
						allSame = false;
						break;
					}
				}

				// differing choices cannot be resolved, so fall back to the original
				if (!allSame)
				{
					return _original;
				}
			}
			else if (choices.size() == 0)
			{
				return _original;
			}

			String selected = choices.get(0);
			// Attributes must be stripped before substitution so that "{count,plural}" reaches the
			// substituter as "{count}", matching the replacements key.
			selected = stripAttributes(selected);

			result = subs.replace(selected, replacements);
		}
		return result;
	}
}
