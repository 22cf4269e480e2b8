/*
 * Test double for LocalizedString, built from a plain original string instead of a Cursor row.
 * addVariation files keyed variations in the inherited map and unkeyed ones in an ordered list.
 * initializeChoices prefers the map, then the list in insertion order, then the original alone.
 */
package com.meldelix.sdk.loc.localization;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

public class LocalizedStringMock extends LocalizedString
{
	/**
	 * Unkeyed variations, used in place of the JSON array the Cursor constructor would load.
	 */
	private ArrayList<String> _nonObjectVariations = new ArrayList<String>();

	public LocalizedStringMock(String original)
	{
		// A null cursor leaves the inherited fields unset, so the original is assigned directly
		// afterwards.
		super(null);
		_original = original;

	}

	public void addVariation(String variation, String key)
	{
		if (key != null)
		{
			_variationsMap.put(key, variation);
		}
		else
		{
			_nonObjectVariations.add(variation);
		}
	}

	@Override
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
		else if (_nonObjectVariations.size() > 0)
		{
			for (int i = 0; i < _nonObjectVariations.size(); i++)
			{
				choices.add(_nonObjectVariations.get(i));
			}
		}
		else
		{
			choices.add(_original);
		}

		return choices;
	}
}
