/*
 * Indexes field descriptions both by true name and by alias, and lookups try the true name first.
 * A string that is one field's name and another field's alias therefore resolves to the first
 * field. Adding a field whose name or alias is already present replaces the earlier entry, and the
 * count and listing cover true names only.
 */
package com.esri.arcgis.discovery.stream;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class FeatureSchema
{
	private Map<String, StreamService.FieldDescription> names;
	private Map<String, StreamService.FieldDescription> aliases;

	public FeatureSchema()
	{
		this.names = new HashMap<String, StreamService.FieldDescription>();
		this.aliases = new HashMap<String, StreamService.FieldDescription>();
	}
	
	public StreamService.FieldDescription lookupField(String fieldName)
	{
		if (this.names.containsKey(fieldName))
		{
			return this.names.get(fieldName);
		}
		else if (this.aliases.containsKey(fieldName))
		{
			return this.aliases.get(fieldName);
		}
		return null;
	}
	
	public void addField(StreamService.FieldDescription description)
	{
		this.names.put(description.trueName, description);
		this.aliases.put(description.alias, description);
	}

	public int numberOfFields()
	{
		return this.names.size();
	}
	
	public Collection<StreamService.FieldDescription> getFieldDescriptions(){
		return this.names.values();
	}
}
