/*
 * A Property kept in application storage under its name: the constructor loads any saved string,
 * and the overridden setters and removeProperty write the full string back after each change.
 */
package de.obdelix.sportii;

public class PersistentProperty extends Property
{
	private String name;
	private SportyApplication app;

	public PersistentProperty(String name, SportyApplication app)
	{
		super("propname="+name);
		this.name=name;
		this.app=app;
		// A null read means nothing is saved yet, so only the name entry is set.
		String pro=(String) app.readObject(name);
		if (pro != null)
			setProperty("propname="+name+";"+pro);
	}
	public void setStringProperty(String key, String value)
	{
		super.setStringProperty(key, value);
		saveProperty();
	}
	public void setIntProperty(String key, int num)
	{
		super.setIntProperty(key, num);
		saveProperty();
	}
	public boolean removeProperty(String key)
	{
		boolean b=super.removeProperty(key);
		saveProperty();
		return b;
	}
	private void saveProperty()
	{
		app.writeObject(getProperty(), name);
		
	}
}
