package javax.baja.tag;

/**
 * TagGroupInfo describes a tag of a dictionary that stands for a group of tags.
 */
public interface TagGroupInfo
  extends TagInfo
{
}
