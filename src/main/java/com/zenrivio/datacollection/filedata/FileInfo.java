package com.zenrivio.datacollection.filedata;

/**
 * One scanned file row, mirroring the columns of the DataCollection table. No field is validated,
 * so null strings pass straight through to the database and JSON.
 */
public class FileInfo
{
	String name;
	String path;
	long size;
	String hash;
	String type;
	String mime;
	/**
	 * Stored as an int column, so values must fit in 32 bits.
	 */
	int creation;
	int fileProperty;
	int folderProperty;

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getPath()
	{
		return path;
	}

	public void setPath(String path)
	{
		this.path = path;
	}

	public long getSize()
	{
		return size;
	}

	public void setSize(long size)
	{
		this.size = size;
	}

	public String getHash()
	{
		return hash;
	}

	public void setHash(String hash)
	{
		this.hash = hash;
	}

	public String getType()
	{
		return type;
	}

	public void setType(String type)
	{
		this.type = type;
	}

	public String getMime()
	{
		return mime;
	}

	public void setMime(String mime)
	{
		this.mime = mime;
	}

	public int getCreation()
	{
		return creation;
	}

	public void setCreation(int creation)
	{
		this.creation = creation;
	}

	public int getFileProperty()
	{
		return fileProperty;
	}

	public void setFileProperty(int fileProperty)
	{
		this.fileProperty = fileProperty;
	}

	public int getFolderProperty()
	{
		return folderProperty;
	}

	public void setFolderProperty(int folderProperty)
	{
		this.folderProperty = folderProperty;
	}
}
