package javax.baja.alarm;

import java.util.HashMap;

import javax.baja.alarm.ext.BIAlarmMessages;
import javax.baja.data.BIDataValue;
import javax.baja.naming.BOrd;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BFacets;
import javax.baja.sys.BString;
import javax.baja.sys.BStruct;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BFormat;

/**
 * BAlarmSourceInfo holds how an alarm source describes its alarms:
 * class, source name, texts, links and meta data.
 */
public class BAlarmSourceInfo
  extends BStruct
  implements BIAlarmMessages
{
  /** The name of the alarm class. */
  public static final Property alarmClass = newProperty(0, "defaultAlarmClass", null);
  public String getAlarmClass() { return getString(alarmClass); }
  public void setAlarmClass(String v) { setString(alarmClass, v, null); }

  /** The format of the source name. */
  public static final Property sourceName = newProperty(0, BFormat.make("%parent.displayName%"), null);
  public BFormat getSourceName() { return (BFormat)get(sourceName); }
  public void setSourceName(BFormat v) { set(sourceName, v, null); }

  /** The text of a transition to fault. */
  public static final Property toFaultText = newProperty(0, BFormat.make(""), BFacets.make("multiLine", BBoolean.TRUE));
  public BFormat getToFaultText() { return (BFormat)get(toFaultText); }
  public void setToFaultText(BFormat v) { set(toFaultText, v, null); }

  /** The text of a transition to offnormal. */
  public static final Property toOffnormalText = newProperty(0, BFormat.make(""), BFacets.make("multiLine", BBoolean.TRUE));
  public BFormat getToOffnormalText() { return (BFormat)get(toOffnormalText); }
  public void setToOffnormalText(BFormat v) { set(toOffnormalText, v, null); }

  /** The text of a transition to normal. */
  public static final Property toNormalText = newProperty(0, BFormat.make(""), BFacets.make("multiLine", BBoolean.TRUE));
  public BFormat getToNormalText() { return (BFormat)get(toNormalText); }
  public void setToNormalText(BFormat v) { set(toNormalText, v, null); }

  /** The ord an operator follows from the alarm. */
  public static final Property hyperlinkOrd = newProperty(0, BOrd.NULL, null);
  public BOrd getHyperlinkOrd() { return (BOrd)get(hyperlinkOrd); }
  public void setHyperlinkOrd(BOrd v) { set(hyperlinkOrd, v, null); }

  /** The sound played for the alarm. */
  public static final Property soundFile = newProperty(0, BOrd.NULL, BFacets.make("targetType", BString.make("file:AudioFile")));
  public BOrd getSoundFile() { return (BOrd)get(soundFile); }
  public void setSoundFile(BOrd v) { set(soundFile, v, null); }

  /** The icon shown for the alarm. */
  public static final Property alarmIcon = newProperty(0, BOrd.NULL, BFacets.make("targetType", BString.make("file:ImageFile")));
  public BOrd getAlarmIcon() { return (BOrd)get(alarmIcon); }
  public void setAlarmIcon(BOrd v) { set(alarmIcon, v, null); }

  /** The instructions for the operator. */
  public static final Property alarmInstructions = newProperty(0, BAlarmInstructions.DEFAULT, null);
  public BAlarmInstructions getAlarmInstructions() { return (BAlarmInstructions)get(alarmInstructions); }
  public void setAlarmInstructions(BAlarmInstructions v) { set(alarmInstructions, v, null); }

  /** Extra data added to every alarm. */
  public static final Property metaData = newProperty(0, BFacets.DEFAULT, null);
  public BFacets getMetaData() { return (BFacets)get(metaData); }
  public void setMetaData(BFacets v) { set(metaData, v, null); }

  /**
   * Make the default alarm data of a transition to the given state.
   */
  public BFacets makeAlarmData(BSourceState state)
  {
    HashMap<String, BIDataValue> map = new HashMap<>();
    // The source name is the sourceName format evaluated against this object, so it resolves from
    // here: by default the parent's display name.
    map.put("sourceName", BString.make(getSourceName().format(this)));
    // A transition to alert has no text of its own and takes the offnormal text, like any state
    // but fault and normal.
    BFormat text = state == BSourceState.fault ? getToFaultText() :
      state == BSourceState.normal ? getToNormalText() : getToOffnormalText();
    // The format pattern is stored as it is, without formatting, so it is not resolved against
    // this object here.
    map.put("msgText", BString.make(text.getFormat()));
    // Null ords are left out, so an alarm carries a link, sound or icon key only when one is
    // configured.
    if (!getHyperlinkOrd().isNull()) map.put("hyperlinkOrd", BString.make(getHyperlinkOrd().toString()));
    if (!getSoundFile().isNull()) map.put("soundFile", BString.make(getSoundFile().toString()));
    if (!getAlarmIcon().isNull()) map.put("icon", BString.make(getAlarmIcon().toString()));
    if (!getAlarmInstructions().isNull()) map.put("instructions", BString.make(getAlarmInstructions().encodeToString()));
    BFacets meta = getMetaData();
    // Meta data goes in last, so a meta data key with the same name as a key above, such as
    // "msgText", replaces that value.
    for (String key : meta.list()) map.put(key, (BIDataValue)meta.get(key));
    return BFacets.make(map);
  }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAlarmSourceInfo.class);
}
