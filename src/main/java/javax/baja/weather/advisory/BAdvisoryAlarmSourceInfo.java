package javax.baja.weather.advisory;

import javax.baja.alarm.BAlarmSourceInfo;
import javax.baja.naming.BOrd;
import javax.baja.nre.annotations.Facet;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BFacets;
import javax.baja.sys.BString;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BFormat;

/**
 * Alarm source info for weather advisories. The fault and offnormal text formats are emptied and
 * hidden because BAdvisoryContainer supplies msgText directly in the alarm data.
 */
@NiagaraType
/*
  Defines the text generated upon a fault state.
 */
@NiagaraProperty(
  name = "toFaultText",
  type = "BFormat",
  defaultValue = "BFormat.make(\"\")",
  override = true,
  flags = Flags.HIDDEN
)

/*
  Defines the text generated upon a offnormal state.
 */
@NiagaraProperty(
  name = "toOffnormalText",
  type = "BFormat",
  defaultValue = "BFormat.make(\"\")",
  override = true,
  flags = Flags.HIDDEN
)

/*
  The format used to create the source name.
  This FormatProperty defines how to build a unique source name
  for each alarm source.
 */
@NiagaraProperty(
  name = "sourceName",
  type = "BFormat",
  defaultValue = "BFormat.make(\"%parent.parent.parent.provider%\")",
  override = true
)

/*
  The icon displayed for all alarms from the source.
 */
@NiagaraProperty(
  name = "alarmIcon",
  type = "BOrd",
  defaultValue = "BOrd.make(\"module://weather/icons/weather.png\")",
  override = true,
  facets = { 
    @Facet(name = "targetType", value = "BString.make(\"file:ImageFile\")")
  }
)
public class BAdvisoryAlarmSourceInfo extends BAlarmSourceInfo
{  
  ////////////////////////////////////////////////////////////////
  // Property "toFaultText"
  ////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code toFaultText} property.
   * Defines the text generated upon a fault state.
   */
  public static final Property toFaultText = newProperty(Flags.HIDDEN, BFormat.make(""), null);

  
  ////////////////////////////////////////////////////////////////
  // Property "toOffnormalText"
  ////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code toOffnormalText} property.
   * Defines the text generated upon a offnormal state.
   */
  public static final Property toOffnormalText = newProperty(Flags.HIDDEN, BFormat.make(""), null);

  
  ////////////////////////////////////////////////////////////////
  // Property "sourceName"
  ////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code sourceName} property.
   * The format used to create the source name.
   * This FormatProperty defines how to build a unique source name
   * for each alarm source.
   */
  public static final Property sourceName = newProperty(0, BFormat.make("%parent.parent.parent.provider%"), null);

  
  ////////////////////////////////////////////////////////////////
  // Property "alarmIcon"
  ////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code alarmIcon} property.
   * The icon displayed for all alarms from the source.
   */
  public static final Property alarmIcon = newProperty(0, BOrd.make("module://weather/icons/weather.png"), BFacets.make("targetType", BString.make("file:ImageFile")));

  ////////////////////////////////////////////////////////////////
  // Type
  ////////////////////////////////////////////////////////////////
  
  @Override 
  public Type getType() { return TYPE; }

  /**
   * This variable contains an instance of the type
   */
  public static final Type TYPE = Sys.loadType(BAdvisoryAlarmSourceInfo.class);
}
