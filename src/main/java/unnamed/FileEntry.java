package unnamed;

import javax.microedition.lcdui.Image;

public final class FileEntry implements Orderable
{
    public String prefix;
    public String name;
    public byte[] data;
    public Image icon;
    public String label;
    public byte[] iconBytes;
    public Image iconImage;
    public int size;
    public long timestamp;

    public FileEntry(String prefix, String name, byte[] data, int size, long timestamp)
    {
        this.prefix = normalizeUrl(prefix);
        this.name = StringUtil.normalize(name);
        this.data = data;
        this.size = size;
        this.timestamp = timestamp;
    }

    /**
     * Only data is set; prefix, name and all other fields keep their defaults.
     */
    public FileEntry(byte[] data)
    {
        this.data = data;
    }

    public static String normalizeUrl(String s)
    {
        if (StringUtil.isEmpty(s))
        {
            return "file:///";
        }
        if (StringUtil.startsWith(s, "file:///"))
        {
            return s;
        }
        if (s.charAt(0) == '/')
        {
            return "file://" + s;
        }
        return "file:///" + s;
    }

    public final String getFullPath()
    {
        return this.prefix + this.name;
    }

    /**
     * True for the nameless entry at a file URL, such as one built from an empty prefix.
     */
    public final boolean isRoot()
    {
        if (StringUtil.isEmpty(this.name) && StringUtil.hasPrefix(this.prefix, "file:///"))
        {
            return true;
        }
        return false;
    }

    /**
     * Assumes o is a FileEntry. For example, "docs/" sorts before "a.txt" because only "docs/" is
     * a directory.
     */
    public final int compareWith(Orderable o)
    {
        FileEntry other = (FileEntry) o;
        if (isDirectoryPath(this.name) == isDirectoryPath(other.name))
        {
            return StringUtil.compare(this.name, other.name);
        }
        if (isDirectoryPath(this.name))
        {
            return -1;
        }
        return 1;
    }

    /**
     * Two entries are equal when name and prefix match. data, size and timestamp are not compared.
     */
    public final boolean equals(Object obj)
    {
        if (obj == this)
        {
            return true;
        }
        if (!(obj instanceof FileEntry))
        {
            return false;
        }
        FileEntry other = (FileEntry) obj;
        if (StringUtil.compare(this.name, other.name) == 0 && StringUtil.compare(this.prefix, other.prefix) == 0)
        {
            return true;
        }
        return false;
    }

    /**
     * Equal entries have the same name, case aside, so they hash alike.
     */
    public final int hashCode()
    {
        return StringUtil.nonNull(this.name).toLowerCase().hashCode();
    }

    /**
     * ".." counts as a directory, so the parent link sorts with the folders.
     */
    private static boolean isDirectoryPath(String s)
    {
        if (!StringUtil.isEmpty(s) && (s.endsWith("/") || s.equals("..")))
        {
            return true;
        }
        return false;
    }

    public final boolean isDirectory()
    {
        return isDirectoryPath(this.name);
    }

}
