package nus.dtn.middleware.api;

import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.List;

/**
 * Class that abstracts a set of properties for a component.
 * 
 */
public class ComponentConfiguration {
	/** The actual data structure that contains the properties. */
	private Dictionary properties;
	
	/** 
	 * Takes the given dictionary data object as the properties and passes on a 
	 * reference to the set of properties.
	 *
	 * @param properties The dictionary object containing the properties for 
	 * 		this bundle.
	 */
	public ComponentConfiguration(Dictionary properties) {
		// Fail at construction so no later method has to check for a missing dictionary.
		if (properties == null) {
			throw new NullPointerException("Properties cannot be null");
		}
		// The caller's dictionary is kept, not copied, so later changes on either side are seen by
		// both.
		this.properties = properties;
	}
	
	/**
	 * Returns a list of strings representing all the existing property names.
	 * 
	 * @return The list of property names.
	 */
	public List<String> getAllPropertyNames(){
		// Order of names follows the dictionary's key enumeration, not insertion order; an empty
		// dictionary gives an empty list.
		Enumeration e = properties.keys();
		List<String> nameList = new ArrayList<String>();
		while (e.hasMoreElements()) {
			// Keys are turned into strings with toString, so non-String keys added directly to the
			// dictionary still appear.
			nameList.add(e.nextElement().toString());
		}		
		return nameList;
	}
	
	/**
	 * Adds the property with the given name and given string value.
	 * 
	 * @param name The property name.
	 * @param value The value of the property.
	 */
	public void addProperty(String name, String value) {
		if (name == null) {
			throw new NullPointerException("Property name cannot be null");
		}
		if (value == null) {
			throw new NullPointerException("Property value cannot be null");
		}
		// An existing value under the same name is replaced.
		properties.put(name, value);
	}
	
	/**
	 * Removes the property with the given name.
	 * 
	 * @param name The property name.
	 */
	public void removeProperty(String name) {
		if (name == null) {
			throw new NullPointerException("Property name cannot be null");
		}
		properties.remove(name);
	}	
	
	/**
	 * Checks whether the named property exists.
	 * 
	 * @param name The property name.
	 * 
	 * @return True if it exists, false otherwise.
	 */
	public boolean propertyExists(String name) {
		if (name == null) {
			throw new NullPointerException("Property name cannot be null");
		}
		// Dictionary values cannot be null, so a null result here means the name is absent.
		Object value = properties.get(name);
		return (value != null);
	}	
	
	/**
	 * Returns the number of properties defined in this data structure.
	 * 
	 * @return The number of properties defined in this data structure.
	 */
	public int numOfProperties() {
		return properties.size();
	}
	
	/**
	 * Indicates if the number of properties defined in this data structure is 0.
	 * 
	 * @return True if the number of properties defined in this data structure 
	 * 		is 0, false otherwise.
	 */
	public boolean isEmpty() {
		return properties.isEmpty();
	}
	
	/**
	 * Returns the String value for the named property.
	 * 
	 * @param name The property name.
	 * 
	 * @return The String value for the property.
	 */
	public String getStringValue(String name) {
		if (name == null) {
			throw new NullPointerException("Property name cannot be null");
		}
		Object value = properties.get(name);
		if (value == null) {
			return null;
		}
		
		// Values of any type come back as their toString form.
		return value.toString();	
	}
	
	/**
	 * Returns the String value for the named property and the default String value 
	 * if the named property cannot be found.
	 * 
	 * @param name The property name.
	 * @param defaultValue The String default value to use if the named property 
	 * 		cannot be found.
	 * 
	 * @return The String value for the property.
	 */
	public String getStringValue(String name, String defaultValue) {
		// Only absence falls back to the default; a present value is returned even if empty.
		String value = getStringValue(name);
		if (value == null) {
			return defaultValue;
		}
		
		return value;	
	}	

	/**
	 * Returns the Boolean value for the named property.
	 * 
	 * @param name The property name.
	 * 
	 * @return The Boolean value for the property. The value of null is returned
	 * 		if the named property cannot be found.
	 */
	public Boolean getBooleanValue(String name) {
		if (name == null) {
			throw new NullPointerException("Property name cannot be null");
		}
		Object value = properties.get(name);
		if (value == null) {
			return null;
		}
		
		// Only "true" in any letter case gives true; every other present value, such as "yes" or
		// "1", gives false.
		return new Boolean(value.toString());	
	}	
	
	/**
	 * Returns the Boolean value for the named property and the default boolean
	 * value if the named property cannot be found.
	 * 
	 * @param name The property name.
	 * @param defaultValue The Boolean default value to use if the named 
	 * 		property cannot be found.
	 * 
	 * @return The Boolean value for the property.
	 */
	public Boolean getBooleanValue(String name, boolean defaultValue) {
		Boolean value = getBooleanValue(name);
		if (value == null) {
			return new Boolean(defaultValue);
		}
		
		return value;	
	}
	
	/**
	 * Returns the Integer value for the named property.
	 * 
	 * @param name The property name.
	 * 
	 * @return The Integer value for the property. The value of null is returned
	 * 		if the named property cannot be found.
	 */
	public Integer getIntegerValue(String name) {
		if (name == null) {
			throw new NullPointerException("Property name cannot be null");
		}
		Object value = properties.get(name);
		if (value == null) {
			return null;
		}
		
		// A present value that is not a decimal int, such as "12.5" or "abc", throws
		// NumberFormatException instead of returning null.
		return new Integer(value.toString());	
	}	
	
	/**
	 * Returns the Integer value for the named property and the default int
	 * value if the named property cannot be found.
	 * 
	 * @param name The property name.
	 * @param defaultValue The integer default value to use if the named 
	 * 		property cannot be found.
	 * 
	 * @return The Integer value for the property.
	 */
	public Integer getIntegerValue(String name, int defaultValue) {
		// The default covers only an absent name; an unparsable value still throws.
		Integer value = getIntegerValue(name);
		if (value == null) {
			return new Integer(defaultValue);
		}
		
		return value;	
	}
	
	/**
	 * Returns the Double value for the named property.
	 * 
	 * @param name The property name.
	 * 
	 * @return The Double value for the property. The value of null is returned
	 * 		if the named property cannot be found.
	 */
	public Double getDoubleValue(String name) {
		if (name == null) {
			throw new NullPointerException("Property name cannot be null");
		}
		Object value = properties.get(name);
		if (value == null) {
			return null;
		}
		// Parsed with Double's string rules, so "1e3" gives 1000.0; unparsable text throws
		// NumberFormatException.
		return new Double(value.toString());
	}	
	
	/**
	 * Returns the Double value for the named property and the default double
	 * value if the named property cannot be found.
	 * 
	 * @param name The property name.
	 * @param defaultValue The Double default value to use if the named property 
	 * 		cannot be found.
	 * 
	 * @return The Double value for the property.
	 */
	public Double getDoubleValue(String name, double defaultValue) {
		// The default covers only an absent name; an unparsable value still throws.
		Double value = getDoubleValue(name);
		if (value == null) {
			return new Double(defaultValue);
		}
		
		return value;	
	}
	
	/**
	 * Returns the dictionary of properties for this Configuration Data object.
	 *  
	 * @return The dictionary of properties for this Configuration Data object.
	 */
	public Dictionary getDictionary(){
		// Returns the live dictionary, so changes made through it bypass the null checks of
		// addProperty.
		return properties;
	}
}
