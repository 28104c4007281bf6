/*
 * Holds read, write and delete flags whose string form is the letters R, W and D for the set
 * flags. parse accepts those letters in any order and case, so "dr" gives read and delete; a null
 * string gives null.
 */
package unnamed;

public class Permissions
{
  public boolean canRead;
  public boolean canWrite;
  public boolean canDelete;


  public Permissions(boolean read, boolean write, boolean delete)
  {
    canRead = read;
    canWrite = write;
    canDelete = delete;
  }


  public final String toString()
  {
    return ((canRead ? "R" : "")
            + (canWrite ? "W" : "")
            + (canDelete ? "D" : ""));
  }


  public final static Permissions parse(String permissions)
  {
    if (permissions == null) {
      return null;
    }

    permissions = permissions.toUpperCase();
    final boolean read = (permissions.indexOf("R") != -1);
    final boolean write = (permissions.indexOf("W") != -1);
    final boolean delete = (permissions.indexOf("D") != -1);

    return new Permissions(read, write, delete);
  }

}
