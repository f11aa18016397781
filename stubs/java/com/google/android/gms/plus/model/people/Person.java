// Stand-in for a Google+ person: id, name (given and family), display name (the two joined) and
// picture URL.
package com.google.android.gms.plus.model.people;

public class Person
{
	public static class Name
	{
		private final String mGivenName;
		private final String mFamilyName;

		Name(String givenName, String familyName)
		{
			mGivenName = givenName;
			mFamilyName = familyName;
		}

		public boolean hasGivenName()
		{
			return mGivenName != null;
		}

		public String getGivenName()
		{
			return mGivenName;
		}
	}

	public static class Image
	{
		private final String mUrl;

		Image(String url)
		{
			mUrl = url;
		}

		public boolean hasUrl()
		{
			return mUrl != null;
		}

		public String getUrl()
		{
			return mUrl;
		}
	}

	private final String mId;
	private final Name mName;
	private final Image mImage;

	public Person(String id, String givenName, String familyName, String imageUrl)
	{
		mId = id;
		mName = new Name(givenName, familyName);
		mImage = new Image(imageUrl);
	}

	public String getId()
	{
		return mId;
	}

	public Name getName()
	{
		return mName;
	}

	public boolean hasDisplayName()
	{
		// Follows the joined names, so a person with neither has none; in Google+ the display name
		// is its own profile field.
		return getDisplayName().length() > 0;
	}

	/** Given and family name, whichever are known. */
	public String getDisplayName()
	{
		String name = mName.mGivenName != null ? mName.mGivenName : "";
		if (mName.mFamilyName != null)
			name = name.isEmpty() ? mName.mFamilyName : name + " " + mName.mFamilyName;
		return name;
	}

	public Image getImage()
	{
		return mImage;
	}
}
