package javax.baja.alarm.ext;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.alarm.AlarmSupport;
import javax.baja.alarm.BAlarmInstructions;
import javax.baja.alarm.BAlarmRecord;
import javax.baja.alarm.BAlarmService;
import javax.baja.alarm.BAlarmTransitionBits;
import javax.baja.alarm.BIAlarmSource;
import javax.baja.alarm.BSourceState;
import javax.baja.control.BControlPoint;
import javax.baja.control.BDiscretePoint;
import javax.baja.control.BPointExtension;
import javax.baja.data.BIDataValue;
import javax.baja.naming.BOrd;
import javax.baja.naming.BOrdList;
import javax.baja.status.BStatus;
import javax.baja.status.BStatusBoolean;
import javax.baja.status.BStatusValue;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIcon;
import javax.baja.sys.BInteger;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BString;
import javax.baja.sys.Clock;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.ServiceNotFoundException;
import javax.baja.sys.Sys;
import javax.baja.sys.Topic;
import javax.baja.sys.Type;
import javax.baja.util.BFormat;
import javax.baja.util.Lexicon;

/**
 * BAlarmSourceExt is a BPointExtension which turns a control point
 * into an alarm source.
 */
public class BAlarmSourceExt
  extends BPointExtension
  implements BIAlarmSource, BIAlarmMessages
{

////////////////////////////////////////////////////////////////
// Properties
////////////////////////////////////////////////////////////////

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  //region Topic "toNormal"

  /**
   * Slot for the {@code toNormal} topic.
   * This topic is fired when an Alarm returns to a normal state
   * after being offnormal or fault.
   * The action parameter is an alarm record with all of the
   * information necessary to describe the alarm.
   * @see javax.baja.alarm.ext.BAlarmSourceExt#fireToNormal
   */
  public static final Topic toNormal = newTopic(0,null);

  //endregion Topic "toNormal"

  //region Property "alarmInhibit"

  /**
   * Slot for the {@code alarmInhibit} property.
   * @see javax.baja.alarm.ext.BAlarmSourceExt#getAlarmInhibit
   * @see javax.baja.alarm.ext.BAlarmSourceExt#setAlarmInhibit
   */
  public static final Property alarmInhibit = newProperty(0, new BStatusBoolean(false),null);

  /**
   * Get the {@code alarmInhibit} property.
   * @see javax.baja.alarm.ext.BAlarmSourceExt#alarmInhibit
   */
  public BStatusBoolean getAlarmInhibit() { return (BStatusBoolean)get(alarmInhibit); }

  /**
   * Set the {@code alarmInhibit} property.
   * @see javax.baja.alarm.ext.BAlarmSourceExt#alarmInhibit
   */
  public void setAlarmInhibit(BStatusBoolean v) { set(alarmInhibit,v,null); }

  //endregion Property "alarmInhibit"

  //region Property "inhibitTime"

  /**
   * Slot for the {@code inhibitTime} property.
   * @see javax.baja.alarm.ext.BAlarmSourceExt#getInhibitTime
   * @see javax.baja.alarm.ext.BAlarmSourceExt#setInhibitTime
   */
  public static final Property inhibitTime = newProperty(0, BRelTime.DEFAULT, BFacets.make("min", BRelTime.make(0L)));

  /**
   * Get the {@code inhibitTime} property.
   * @see javax.baja.alarm.ext.BAlarmSourceExt#inhibitTime
   */
  public BRelTime getInhibitTime() { return (BRelTime)get(inhibitTime); }

  /**
   * Set the {@code inhibitTime} property.
   * @see javax.baja.alarm.ext.BAlarmSourceExt#inhibitTime
   */
  public void setInhibitTime(BRelTime v) { set(inhibitTime,v,null); }

  //endregion Property "inhibitTime"

  //region Property "alarmState"

  /**
   * Slot for the {@code alarmState} property.
   * @see javax.baja.alarm.ext.BAlarmSourceExt#getAlarmState
   * @see javax.baja.alarm.ext.BAlarmSourceExt#setAlarmState
   */
  public static final Property alarmState = newProperty(65, BAlarmState.normal,null);

  /**
   * Get the {@code alarmState} property.
   * @see javax.baja.alarm.ext.BAlarmSourceExt#alarmState
   */
  public BAlarmState getAlarmState() { return (BAlarmState)get(alarmState); }

  /**
   * Set the {@code alarmState} property.
   * @see javax.baja.alarm.ext.BAlarmSourceExt#alarmState
   */
  public void setAlarmState(BAlarmState v) { set(alarmState,v,null); }

  //endregion Property "alarmState"

  //region Property "timeDelay"

  /**
   * Slot for the {@code timeDelay} property.
   * @see javax.baja.alarm.ext.BAlarmSourceExt#getTimeDelay
   * @see javax.baja.alarm.ext.BAlarmSourceExt#setTimeDelay
   */
  public static final Property timeDelay = newProperty(0, BRelTime.DEFAULT, BFacets.make("min", BRelTime.make(0L)));

  /**
   * Get the {@code timeDelay} property.
   * @see javax.baja.alarm.ext.BAlarmSourceExt#timeDelay
   */
  public BRelTime getTimeDelay() { return (BRelTime)get(timeDelay); }

  /**
   * Set the {@code timeDelay} property.
   * @see javax.baja.alarm.ext.BAlarmSourceExt#timeDelay
   */
  public void setTimeDelay(BRelTime v) { set(timeDelay,v,null); }

  //endregion Property "timeDelay"

  //region Property "timeDelayToNormal"

  /**
   * Slot for the {@code timeDelayToNormal} property.
   * @see javax.baja.alarm.ext.BAlarmSourceExt#getTimeDelayToNormal
   * @see javax.baja.alarm.ext.BAlarmSourceExt#setTimeDelayToNormal
   */
  public static final Property timeDelayToNormal = newProperty(0, BRelTime.DEFAULT, BFacets.make("min", BRelTime.make(0L)));

  /**
   * Get the {@code timeDelayToNormal} property.
   * @see javax.baja.alarm.ext.BAlarmSourceExt#timeDelayToNormal
   */
  public BRelTime getTimeDelayToNormal() { return (BRelTime)get(timeDelayToNormal); }

  /**
   * Set the {@code timeDelayToNormal} property.
   * @see javax.baja.alarm.ext.BAlarmSourceExt#timeDelayToNormal
   */
  public void setTimeDelayToNormal(BRelTime v) { set(timeDelayToNormal,v,null); }

  //endregion Property "timeDelayToNormal"

  //region Property "alarmEnable"

  /**
   * Slot for the {@code alarmEnable} property.
   * @see javax.baja.alarm.ext.BAlarmSourceExt#getAlarmEnable
   * @see javax.baja.alarm.ext.BAlarmSourceExt#setAlarmEnable
   */
  public static final Property alarmEnable = newProperty(0, BAlarmTransitionBits.DEFAULT, BFacets.make(new String[]{"showNormal","showAlert"}, new BBoolean[]{BBoolean.FALSE, BBoolean.FALSE}));

  /**
   * Get the {@code alarmEnable} property.
   * @see javax.baja.alarm.ext.BAlarmSourceExt#alarmEnable
   */
  public BAlarmTransitionBits getAlarmEnable() { return (BAlarmTransitionBits)get(alarmEnable); }

  /**
   * Set the {@code alarmEnable} property.
   * @see javax.baja.alarm.ext.BAlarmSourceExt#alarmEnable
   */
  public void setAlarmEnable(BAlarmTransitionBits v) { set(alarmEnable,v,null); }

  //endregion Property "alarmEnable"

  //region Property "ackedTransitions"

  /**
   * Slot for the {@code ackedTransitions} property.
   * @see javax.baja.alarm.ext.BAlarmSourceExt#getAckedTransitions
   * @see javax.baja.alarm.ext.BAlarmSourceExt#setAckedTransitions
   */
  public static final Property ackedTransitions = newProperty(69, BAlarmTransitionBits.ALL,null);

  /**
   * Get the {@code ackedTransitions} property.
   * @see javax.baja.alarm.ext.BAlarmSourceExt#ackedTransitions
   */
  public BAlarmTransitionBits getAckedTransitions() { return (BAlarmTransitionBits)get(ackedTransitions); }

  /**
   * Set the {@code ackedTransitions} property.
   * @see javax.baja.alarm.ext.BAlarmSourceExt#ackedTransitions
   */
  public void setAckedTransitions(BAlarmTransitionBits v) { set(ackedTransitions,v,null); }

  //endregion Property "ackedTransitions"

  //region Property "toOffnormalTimes"

  /**
   * Slot for the {@code toOffnormalTimes} property.
   * @see javax.baja.alarm.ext.BAlarmSourceExt#getToOffnormalTimes
   * @see javax.baja.alarm.ext.BAlarmSourceExt#setToOffnormalTimes
   */
  public static final Property toOffnormalTimes = newProperty(1, new BAlarmTimestamps(),null);

  /**
   * Get the {@code toOffnormalTimes} property.
   * @see javax.baja.alarm.ext.BAlarmSourceExt#toOffnormalTimes
   */
  public BAlarmTimestamps getToOffnormalTimes() { return (BAlarmTimestamps)get(toOffnormalTimes); }

  /**
   * Set the {@code toOffnormalTimes} property.
   * @see javax.baja.alarm.ext.BAlarmSourceExt#toOffnormalTimes
   */
  public void setToOffnormalTimes(BAlarmTimestamps v) { set(toOffnormalTimes,v,null); }

  //endregion Property "toOffnormalTimes"

  //region Property "toFaultTimes"

  /**
   * Slot for the {@code toFaultTimes} property.
   * @see javax.baja.alarm.ext.BAlarmSourceExt#getToFaultTimes
   * @see javax.baja.alarm.ext.BAlarmSourceExt#setToFaultTimes
   */
  public static final Property toFaultTimes = newProperty(1, new BAlarmTimestamps(),null);

  /**
   * Get the {@code toFaultTimes} property.
   * @see javax.baja.alarm.ext.BAlarmSourceExt#toFaultTimes
   */
  public BAlarmTimestamps getToFaultTimes() { return (BAlarmTimestamps)get(toFaultTimes); }

  /**
   * Set the {@code toFaultTimes} property.
   * @see javax.baja.alarm.ext.BAlarmSourceExt#toFaultTimes
   */
  public void setToFaultTimes(BAlarmTimestamps v) { set(toFaultTimes,v,null); }

  //endregion Property "toFaultTimes"

  //region Property "timeInCurrentState"

  /**
   * Slot for the {@code timeInCurrentState} property.
   * @see javax.baja.alarm.ext.BAlarmSourceExt#getTimeInCurrentState
   * @see javax.baja.alarm.ext.BAlarmSourceExt#setTimeInCurrentState
   */
  public static final Property timeInCurrentState = newProperty(3, BRelTime.DEFAULT,null);

  /**
   * Get the {@code timeInCurrentState} property.
   * @see javax.baja.alarm.ext.BAlarmSourceExt#timeInCurrentState
   */
  public BRelTime getTimeInCurrentState() { return (BRelTime)get(timeInCurrentState); }

  /**
   * Set the {@code timeInCurrentState} property.
   * @see javax.baja.alarm.ext.BAlarmSourceExt#timeInCurrentState
   */
  public void setTimeInCurrentState(BRelTime v) { set(timeInCurrentState,v,null); }

  //endregion Property "timeInCurrentState"

  //region Property "sourceName"

  /**
   * Slot for the {@code sourceName} property.
   * @see javax.baja.alarm.ext.BAlarmSourceExt#getSourceName
   * @see javax.baja.alarm.ext.BAlarmSourceExt#setSourceName
   */
  public static final Property sourceName = newProperty(0, BFormat.make("%parent.displayName%"),null);

  /**
   * Get the {@code sourceName} property.
   * @see javax.baja.alarm.ext.BAlarmSourceExt#sourceName
   */
  public BFormat getSourceName() { return (BFormat)get(sourceName); }

  /**
   * Set the {@code sourceName} property.
   * @see javax.baja.alarm.ext.BAlarmSourceExt#sourceName
   */
  public void setSourceName(BFormat v) { set(sourceName,v,null); }

  //endregion Property "sourceName"

  //region Property "toFaultText"

  /**
   * Slot for the {@code toFaultText} property.
   * @see javax.baja.alarm.ext.BAlarmSourceExt#getToFaultText
   * @see javax.baja.alarm.ext.BAlarmSourceExt#setToFaultText
   */
  public static final Property toFaultText = newProperty(0, BFormat.make(""), BFacets.make("multiLine", BBoolean.TRUE));

  /**
   * Get the {@code toFaultText} property.
   * @see javax.baja.alarm.ext.BAlarmSourceExt#toFaultText
   */
  @Override
  public BFormat getToFaultText() { return (BFormat)get(toFaultText); }

  /**
   * Set the {@code toFaultText} property.
   * @see javax.baja.alarm.ext.BAlarmSourceExt#toFaultText
   */
  public void setToFaultText(BFormat v) { set(toFaultText,v,null); }

  //endregion Property "toFaultText"

  //region Property "toOffnormalText"

  /**
   * Slot for the {@code toOffnormalText} property.
   * @see javax.baja.alarm.ext.BAlarmSourceExt#getToOffnormalText
   * @see javax.baja.alarm.ext.BAlarmSourceExt#setToOffnormalText
   */
  public static final Property toOffnormalText = newProperty(0, BFormat.make(""), BFacets.make("multiLine", BBoolean.TRUE));

  /**
   * Get the {@code toOffnormalText} property.
   * @see javax.baja.alarm.ext.BAlarmSourceExt#toOffnormalText
   */
  @Override
  public BFormat getToOffnormalText() { return (BFormat)get(toOffnormalText); }

  /**
   * Set the {@code toOffnormalText} property.
   * @see javax.baja.alarm.ext.BAlarmSourceExt#toOffnormalText
   */
  public void setToOffnormalText(BFormat v) { set(toOffnormalText,v,null); }

  //endregion Property "toOffnormalText"

  //region Property "toNormalText"

  /**
   * Slot for the {@code toNormalText} property.
   * @see javax.baja.alarm.ext.BAlarmSourceExt#getToNormalText
   * @see javax.baja.alarm.ext.BAlarmSourceExt#setToNormalText
   */
  public static final Property toNormalText = newProperty(0, BFormat.make(""), BFacets.make("multiLine", BBoolean.TRUE));

  /**
   * Get the {@code toNormalText} property.
   * @see javax.baja.alarm.ext.BAlarmSourceExt#toNormalText
   */
  @Override
  public BFormat getToNormalText() { return (BFormat)get(toNormalText); }

  /**
   * Set the {@code toNormalText} property.
   * @see javax.baja.alarm.ext.BAlarmSourceExt#toNormalText
   */
  public void setToNormalText(BFormat v) { set(toNormalText,v,null); }

  //endregion Property "toNormalText"

  //region Property "hyperlinkOrd"

  /**
   * Slot for the {@code hyperlinkOrd} property.
   * @see javax.baja.alarm.ext.BAlarmSourceExt#getHyperlinkOrd
   * @see javax.baja.alarm.ext.BAlarmSourceExt#setHyperlinkOrd
   */
  public static final Property hyperlinkOrd = newProperty(0, BOrd.NULL, BFacets.make("ordRelativize", BBoolean.FALSE, "chooseView", BBoolean.TRUE));

  /**
   * Get the {@code hyperlinkOrd} property.
   * @see javax.baja.alarm.ext.BAlarmSourceExt#hyperlinkOrd
   */
  public BOrd getHyperlinkOrd() { return (BOrd)get(hyperlinkOrd); }

  /**
   * Set the {@code hyperlinkOrd} property.
   * @see javax.baja.alarm.ext.BAlarmSourceExt#hyperlinkOrd
   */
  public void setHyperlinkOrd(BOrd v) { set(hyperlinkOrd,v,null); }

  //endregion Property "hyperlinkOrd"

  //region Property "soundFile"

  /**
   * Slot for the {@code soundFile} property.
   * @see javax.baja.alarm.ext.BAlarmSourceExt#getSoundFile
   * @see javax.baja.alarm.ext.BAlarmSourceExt#setSoundFile
   */
  public static final Property soundFile = newProperty(0, BOrd.NULL, BFacets.make("targetType", BString.make("file:AudioFile")));

  /**
   * Get the {@code soundFile} property.
   * @see javax.baja.alarm.ext.BAlarmSourceExt#soundFile
   */
  public BOrd getSoundFile() { return (BOrd)get(soundFile); }

  /**
   * Set the {@code soundFile} property.
   * @see javax.baja.alarm.ext.BAlarmSourceExt#soundFile
   */
  public void setSoundFile(BOrd v) { set(soundFile,v,null); }

  //endregion Property "soundFile"

  //region Property "alarmIcon"

  /**
   * Slot for the {@code alarmIcon} property.
   * @see javax.baja.alarm.ext.BAlarmSourceExt#getAlarmIcon
   * @see javax.baja.alarm.ext.BAlarmSourceExt#setAlarmIcon
   */
  public static final Property alarmIcon = newProperty(0, BOrd.NULL, BFacets.make("targetType", BString.make("file:ImageFile")));

  /**
   * Get the {@code alarmIcon} property.
   * @see javax.baja.alarm.ext.BAlarmSourceExt#alarmIcon
   */
  public BOrd getAlarmIcon() { return (BOrd)get(alarmIcon); }

  /**
   * Set the {@code alarmIcon} property.
   * @see javax.baja.alarm.ext.BAlarmSourceExt#alarmIcon
   */
  public void setAlarmIcon(BOrd v) { set(alarmIcon,v,null); }

  //endregion Property "alarmIcon"

  //region Property "alarmInstructions"

  /**
   * Slot for the {@code alarmInstructions} property.
   * @see javax.baja.alarm.ext.BAlarmSourceExt#getAlarmInstructions
   * @see javax.baja.alarm.ext.BAlarmSourceExt#setAlarmInstructions
   */
  public static final Property alarmInstructions = newProperty(0, BAlarmInstructions.DEFAULT, BFacets.make("fieldEditor", BString.make("alarm:InstructionsFE")));

  /**
   * Get the {@code alarmInstructions} property.
   * @see javax.baja.alarm.ext.BAlarmSourceExt#alarmInstructions
   */
  public BAlarmInstructions getAlarmInstructions() { return (BAlarmInstructions)get(alarmInstructions); }

  /**
   * Set the {@code alarmInstructions} property.
   * @see javax.baja.alarm.ext.BAlarmSourceExt#alarmInstructions
   */
  public void setAlarmInstructions(BAlarmInstructions v) { set(alarmInstructions,v,null); }

  //endregion Property "alarmInstructions"

  //region Property "faultAlgorithm"

  /**
   * Slot for the {@code faultAlgorithm} property.
   * @see javax.baja.alarm.ext.BAlarmSourceExt#getFaultAlgorithm
   * @see javax.baja.alarm.ext.BAlarmSourceExt#setFaultAlgorithm
   */
  public static final Property faultAlgorithm = newProperty(0, new BFaultAlgorithm(),null);

  /**
   * Get the {@code faultAlgorithm} property.
   * @see javax.baja.alarm.ext.BAlarmSourceExt#faultAlgorithm
   */
  public BFaultAlgorithm getFaultAlgorithm() { return (BFaultAlgorithm)get(faultAlgorithm); }

  /**
   * Set the {@code faultAlgorithm} property.
   * @see javax.baja.alarm.ext.BAlarmSourceExt#faultAlgorithm
   */
  public void setFaultAlgorithm(BFaultAlgorithm v) { set(faultAlgorithm,v,null); }

  //endregion Property "faultAlgorithm"

  //region Property "offnormalAlgorithm"

  /**
   * Slot for the {@code offnormalAlgorithm} property.
   * @see javax.baja.alarm.ext.BAlarmSourceExt#getOffnormalAlgorithm
   * @see javax.baja.alarm.ext.BAlarmSourceExt#setOffnormalAlgorithm
   */
  public static final Property offnormalAlgorithm = newProperty(0, new BOffnormalAlgorithm(),null);

  /**
   * Get the {@code offnormalAlgorithm} property.
   * @see javax.baja.alarm.ext.BAlarmSourceExt#offnormalAlgorithm
   */
  public BOffnormalAlgorithm getOffnormalAlgorithm() { return (BOffnormalAlgorithm)get(offnormalAlgorithm); }

  /**
   * Set the {@code offnormalAlgorithm} property.
   * @see javax.baja.alarm.ext.BAlarmSourceExt#offnormalAlgorithm
   */
  public void setOffnormalAlgorithm(BOffnormalAlgorithm v) { set(offnormalAlgorithm,v,null); }

  //endregion Property "offnormalAlgorithm"

  //region Property "alarmClass"

  /**
   * Slot for the {@code alarmClass} property.
   * @see javax.baja.alarm.ext.BAlarmSourceExt#getAlarmClass
   * @see javax.baja.alarm.ext.BAlarmSourceExt#setAlarmClass
   */
  public static final Property alarmClass = newProperty(0, "defaultAlarmClass", BFacets.make("fieldEditor", BString.make("alarm:AlarmClassFE"),
                                                        "uxFieldEditor", BString.make("alarm:AlarmClassEditor")));

  /**
   * Get the {@code alarmClass} property.
   * @see javax.baja.alarm.ext.BAlarmSourceExt#alarmClass
   */
  public String getAlarmClass() { return getString(alarmClass); }

  /**
   * Set the {@code alarmClass} property.
   * @see javax.baja.alarm.ext.BAlarmSourceExt#alarmClass
   */
  public void setAlarmClass(String v) { setString(alarmClass,v,null); }

  //endregion Property "alarmClass"

  //region Property "metaData"

  /**
   * Slot for the {@code metaData} property.
   * @see javax.baja.alarm.ext.BAlarmSourceExt#getMetaData
   * @see javax.baja.alarm.ext.BAlarmSourceExt#setMetaData
   */
  public static final Property metaData = newProperty(0, BFacets.DEFAULT,null);

  /**
   * Get the {@code metaData} property.
   * @see javax.baja.alarm.ext.BAlarmSourceExt#metaData
   */
  public BFacets getMetaData() { return (BFacets)get(metaData); }

  /**
   * Set the {@code metaData} property.
   * @see javax.baja.alarm.ext.BAlarmSourceExt#metaData
   */
  public void setMetaData(BFacets v) { set(metaData,v,null); }

  //endregion Property "metaData"

  //region Property "status"

  /**
   * Slot for the {@code status} property.
   * Change the status flags for this Alarm (read only).
   * @see javax.baja.alarm.ext.BAlarmSourceExt#getStatus
   */
  public static final Property status = newProperty(7, BStatus.DEFAULT,null);

  /**
   * Get the {@code status} property.
   * Change the status flags for this Alarm (read only).
   * @see javax.baja.alarm.ext.BAlarmSourceExt#status
   */
  public BStatus getStatus() { return (BStatus)get(status); }

  /**
   * Set the {@code status} property.
   * Change the status flags for this Alarm (read only).
   * @see javax.baja.alarm.ext.BAlarmSourceExt#status
   */
  public void setStatus(BStatus v) { set(status,v,null); }

  //endregion Property "status"

  //region Action "timerExpired"

  /**
   * Slot for the {@code timerExpired} action.
   * The timeout action for the periodic timer.
   * @see javax.baja.alarm.ext.BAlarmSourceExt#timerExpired()
   */
  public static final Action timerExpired = newAction(4,null);

  /**
   * Invoke the {@code timerExpired} action.
   * The timeout action for the periodic timer.
   * @see javax.baja.alarm.ext.BAlarmSourceExt#timerExpired
   */
  public void timerExpired() { invoke(timerExpired,null,null); }

  //endregion Action "timerExpired"

  //region Action "inhibitTimerExpired"

  /**
   * Slot for the {@code inhibitTimerExpired} action.
   * The timeout action for the inhibit timer.
   * @see javax.baja.alarm.ext.BAlarmSourceExt#inhibitTimerExpired()
   */
  public static final Action inhibitTimerExpired = newAction(4,null);

  /**
   * Invoke the {@code inhibitTimerExpired} action.
   * The timeout action for the inhibit timer.
   * @see javax.baja.alarm.ext.BAlarmSourceExt#inhibitTimerExpired
   */
  public void inhibitTimerExpired() { invoke(inhibitTimerExpired,null,null); }

  //endregion Action "inhibitTimerExpired"

  //region Action "ackAlarm"

  /**
   * Slot for the {@code ackAlarm} action.
   * The Alarm machine ackAlarm action.
   * @see javax.baja.alarm.ext.BAlarmSourceExt#ackAlarm
   */
  public static final Action ackAlarm = newAction(4, new BAlarmRecord() ,null);

  /**
   * Invoke the {@code ackAlarm} action.
   * The Alarm machine ackAlarm action.
   * @see javax.baja.alarm.ext.BAlarmSourceExt#ackAlarm
   */
  @Override
  public BBoolean ackAlarm(BAlarmRecord ackRequest) { return (BBoolean)invoke(ackAlarm,ackRequest,null); }

  //endregion Action "ackAlarm"

  //region Topic "toOffnormal"

  /**
   * Slot for the {@code toOffnormal} topic.
   * This topic is fired when an Alarm changes state to offnormal.
   * The action parameter is an alarm record with all of the
   * information necessary to describe the alarm.
   * @see javax.baja.alarm.ext.BAlarmSourceExt#fireToOffnormal
   */
  public static final Topic toOffnormal = newTopic(0,null);

  /**
   * Fire an event for the {@code toOffnormal} topic.
   * This topic is fired when an Alarm changes state to offnormal.
   * The action parameter is an alarm record with all of the
   * information necessary to describe the alarm.
   * @see javax.baja.alarm.ext.BAlarmSourceExt#toOffnormal
   */
  public void fireToOffnormal(BAlarmRecord event) { fire(toOffnormal, event, null); }

  //endregion Topic "toOffnormal"

  //region Topic "toFault"

  /**
   * Slot for the {@code toFault} topic.
   * This topic is fired when an Alarm changes state to fault.
   * The action parameter is an alarm record with all of the
   * information necessary to describe the alarm.
   * @see javax.baja.alarm.ext.BAlarmSourceExt#fireToFault
   */
  public static final Topic toFault = newTopic(0,null);

  /**
   * Fire an event for the {@code toFault} topic.
   * This topic is fired when an Alarm changes state to fault.
   * The action parameter is an alarm record with all of the
   * information necessary to describe the alarm.
   * @see javax.baja.alarm.ext.BAlarmSourceExt#toFault
   */
  public void fireToFault(BAlarmRecord event) { fire(toFault, event, null); }

  //endregion Topic "toFault"

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAlarmSourceExt.class);

////////////////////////////////////////////////////////////////
// Lifecycle
////////////////////////////////////////////////////////////////

  /**
   * Instantiates the AlarmSupport object, sets the timeOfLastStateChange
   * time to the current ticks, and initializes the periodic timer.
   */
  @Override
  public void started() throws Exception
  {
    super.started();
    // AlarmSupport is rebuilt on each start, so the alarm class is re-read from the property.
    support = new AlarmSupport(this, getAlarmClass());
    timeOfLastStateChange = Clock.ticks();

    /* create the periodic timer */
    initScheduler();

    // If the station is already steady, for example when added at runtime, there is no later
    // atSteadyState callback. The flag is set here instead.
    if (Sys.atSteadyState())
    {
      atSteadyState = true;
    }

  }

  public void atSteadyState()
    throws Exception
  {
  	atSteadyState = true;
  	executePoint(); 
  }

////////////////////////////////////////////////////////////////
// ChangeListener
////////////////////////////////////////////////////////////////

  /**
   * When the time delay or an alert enable status changes,
   * the point needs to execute so that it recalculates if an alarm
   * should be generated.
   */
  @Override
  public void changed(Property p, Context cx)
  {
    super.changed(p, cx);
    
    // Changes during load or before start trigger no evaluation.
    if (!isRunning()) return;

    // support is null before started(), so a class change during that time is picked up by the
    // constructor in started().
    if (p.equals(alarmClass) && support != null)
    {
      support.setAlarmClass(getAlarmClass());
    }
    else if (p.equals(timeDelay))
    {
      executePoint();
    }
    else if (p.equals(alarmInhibit))
    {
      checkPointSubscription();
      
      // With a nonzero inhibit time, changing the flag only restarts the timer. Evaluation waits
      // for inhibitTimerExpired. With zero inhibit time, it is evaluated at once.
      if (getInhibitTime().getMillis() > 0L)
      {
      	//releasing the inhibit starts the inhibit timer; inhibiting a
      	//discrete point starts it with three times the inhibit time
      	if (inhibitTicket != null) inhibitTicket.cancel();

        if (!getAlarmInhibit().getBoolean())
      	{
      	  inhibitTicket = Clock.schedule(this, getInhibitTime(), inhibitTimerExpired, null);
      	}
      	else if (getParent() instanceof BDiscretePoint)
      	{
      	  // A discrete point being inhibited gets a timer of three times the inhibit time, for
      	  // example 30 s for a 10 s inhibit time. While that timer runs with the flag set,
      	  // useInhibit is false, so alarms are still evaluated during that window.
      	  inhibitTicket = Clock.schedule(this, BRelTime.make(3 * getInhibitTime().getMillis()), inhibitTimerExpired, null);
      	}
      }
      else
      {
        executePoint();  
      }
    }
    else if (p.equals(alarmEnable))
    {
      checkPointSubscription();
      executePoint();
    }
    
  }

////////////////////////////////////////////////////////////////
// BIAlarmSource Interface
////////////////////////////////////////////////////////////////

  public BOrdList getSourceOrd()
  {
    return support.getSourceOrd();
  }

////////////////////////////////////////////////////////////////
// Point subscription
////////////////////////////////////////////////////////////////

  /**
   * We need a point subscription when we are reacting to point value 
   * changes, which is only possible if we care about onOffnormal or 
   * onFault.
   */
  public boolean requiresPointSubscription()
  {
    // A subscription is needed only for offnormal or fault evaluation. A point that only reports
    // to normal does not need it.
    if (getAlarmEnable().isToOffnormal() ||
        getAlarmEnable().isToFault())
    {
      return true;
    }
    return false;
  }

  public void checkPointSubscription()
  {
    BControlPoint point = getParentPoint();
    if (point != null)
    {
      point.checkExtensionsRequireSubscription();
    }
  }

////////////////////////////////////////////////////////////////
// Execution
////////////////////////////////////////////////////////////////

  /**
   * This method tells the parent control point whether this extension
   * can be legally plugged into it.  This is necessary because extensions
   * are intended to be plugged into controlPoint types, but parents
   * and children are grand parent and grand children.
   */
  public boolean isParentLegal(BComponent parent)
  {
    // Both algorithms must accept the point, so a type mismatch with either one rejects the
    // parent.
    if (parent instanceof BControlPoint)
    {
      if (!getOffnormalAlgorithm().isGrandparentLegal(parent))
      {
        return false;
      }

      if (!getFaultAlgorithm().isGrandparentLegal(parent))
      {
        return false;
      }

      return true;
    }

    return false;
  }

  protected boolean isSiblingLegal(BComponent sibling)
  {
    return true;
  }

  /**
   * Any existing periodic ticket is cancelled first, so restarting never leaves two timers
   * running.
   */
  private void initScheduler()
  {
    if (ticket != null)
    {
      ticket.cancel();
    }

    // This fires every 10 s (10000 ms) to refresh timeInCurrentState, even when the point is not
    // executing.
    ticket = Clock.schedulePeriodically(this, BRelTime.make(10000L),
                                        BAlarmSourceExt.timerExpired, null);
  }

  public void doTimerExpired()
  {
    // This is the elapsed ticks since the last transition. For example, a change 90000 ms ago
    // gives 90 s.
    setTimeInCurrentState(BRelTime.make(Clock.ticks() - timeOfLastStateChange));
  }

  public void doInhibitTimerExpired()
  {
    // The ticket is cleared before executing, so useInhibit falls back to the alarmInhibit flag
    // alone.
    inhibitTicket = null;
    checkPointSubscription();
    executePoint();
  }

  public BBoolean doAckAlarm(BAlarmRecord ackRequest)
  {
    if (!isRunning())
    {
      return BBoolean.make(false);
    }
    
    try
    {
      boolean validAck = support.ackAlarm(ackRequest);

      // The ack time is recorded even for an ack that support rejects.
      lastAckTime = ackRequest.getAckTime();

      BSourceState state = ackRequest.getAlarmTransition();

      if (validAck)
      {
        BAlarmTimestamps alarmTimes = null;

        BAlarmTransitionBits ackedTrans = getAckedTransitions();
        // First the acked bit for the transition being acknowledged is set. If the source has
        // since returned to normal, the normal transition is marked acked as well.
        setAckedTransitions(BAlarmTransitionBits.make(ackedTrans,
          state.getAlarmTransitionBits(), true));

        ackedTrans = getAckedTransitions();
        state = ackRequest.getSourceState();

        if (state == BSourceState.normal)
        {
          setAckedTransitions(BAlarmTransitionBits.make(ackedTrans,
            state.getAlarmTransitionBits(), true));
        }

        BSourceState initialState = ackRequest.getAlarmTransition();

        if (initialState == BSourceState.offnormal)
        {
          alarmTimes = getToOffnormalTimes();
        }
        else if (initialState == BSourceState.fault)
        {
          alarmTimes = getToFaultTimes();
        }

        /* if there has been an alarm then set the ack time */
        if (alarmTimes != null)
        {
          // The ack time is stored only if an alarm time exists, so acks for records that never
          // set timestamps leave them null.
          if (alarmTimes.getAlarmTime().isNull() == false)
          {
            alarmTimes.setAckTime(ackRequest.getAckTime());
          }
        }
      }

      if (validAck == true)
      {
        if (getStatus().isUnackedAlarm())
        {
          setStatus(BStatus.makeUnackedAlarm(getStatus(), false));
        }
      }

      // Re-executing refreshes the status and unacked bits from the new acked transitions.
      executePoint();
      return BBoolean.make(validAck);
    }
    catch (Exception e)
    {
      e.printStackTrace();
      return BBoolean.make(false);
    }
  }

  /**
   * Mask that clears the status bits owned by alarm processing
   * (fault, alarm and unacked alarm).
   */
  private static final int NON_ALARM_BITS = ~0x8a;


  /**
   * This method is called by the plugged-in extension's
   * parent control point to evaluate the alarm logic and determine
   * if an alarm must be triggered.
   */
  public void onExecute(BStatusValue out, Context cx)
  {
    if (!isRunning())
    {
      return;
    }

    // Evaluation is suppressed until the station reaches steady state. atSteadyState() then forces
    // one execute, so the startup value is judged only once.
    if (!atSteadyState)
    {
    	return;
    }
    
    boolean isWorkingVariableAlarm = out.getStatus().isAlarm();
    boolean isWorkingVariableFault = out.getStatus().isFault();
    checkAlarms(out);
    
    String inhibitFacet = Lexicon.make(TYPE.getModule(), cx).getText("alarm.alarmInhibit.facet");

    // This return value is discarded and the call has no effect on state.
    out.getStatus();
    // While the inhibit timer runs, the inhibit facet is shown only after a release and when no
    // offnormal delay is pending. Otherwise the facet is removed.
    if(inhibitTicket != null && !inhibitTicket.isExpired())
    {
    	if(!getAlarmInhibit().getBoolean() && (!isTimerActive()))
    	{
    		setStatus(BStatus.make(getStatus(), inhibitFacet, true));
    	}
    	else
    	{
    		setStatus(BStatus.make(getStatus().getBits(),
          BFacets.makeRemove(getStatus().getFacets(), inhibitFacet)));
    	}
    }
    else if (!getAlarmInhibit().getBoolean() && (!isTimerActive()))
    {
      setStatus(BStatus.make(getStatus().getBits(),
        BFacets.makeRemove(getStatus().getFacets(), inhibitFacet)));
    	}
    else
    {
    	setStatus(BStatus.make(getStatus(), inhibitFacet, true));
    	}

    BControlPoint point = getParentPoint();

    // This assumes the parent point is non-null. It holds because onExecute is driven by the
    // parent point.
    BAlarmSourceExt[] ext =
      point.getChildren(BAlarmSourceExt.class);

    /* set the working variable status facets to match that of all alarm sources */
    int bits = (out.getStatus().getBits() & NON_ALARM_BITS);
    boolean hasInhibit = false;
    for (int i = 0; i < ext.length; i++)
    {
      bits |= ext[i].getStatus().getBits();

      // A missing inhibit facet reads as false, so siblings without it do not mark the working
      // value inhibited.
      if (ext[i].getStatus().getb(inhibitFacet, false))
      	hasInhibit = true;

      if (ext[i] == this)
      {
        break;
      }
    }

    if (hasInhibit)
    {
      out.setStatus(BStatus.make(bits, BFacets.make(out.getStatus().getFacets(),
        inhibitFacet, BBoolean.TRUE)));
    }
    else
    {
      out.setStatus(BStatus.make(bits, BFacets.makeRemove(out.getStatus().getFacets(), inhibitFacet)));
    }

    // The alarm and fault bits present on the working value before this extension ran are put
    // back. The mask above cleared them, and this stops one extension's normal state from erasing
    // another source's alarm.
    if(isWorkingVariableAlarm)
    {
    	out.setStatusInAlarm(true);
    }
    if(isWorkingVariableFault)
    {
    	out.setStatusFault(true);
    }

  }

  /**
   * Returns true while the offnormal algorithm's time delay is running.
   */
  protected boolean isTimerActive()
  {
  	// The algorithm may throw IllegalStateException, which is treated as no delay running.
  	try
  	{
      return !getOffnormalAlgorithm().isTimerExpired();
  	}
  	catch (IllegalStateException ise)
  	{
  		return false;
  	}

  }

  /**
   * Returns true while the inhibit timer is running.
   */
  protected boolean isInhibitTimerActive()
  {
  	try
  	{
      return (inhibitTicket != null && !inhibitTicket.isExpired());
  	}
  	catch (IllegalStateException ise)
  	{
  		return false;
  	}

  }

  /**
   * Check the alarm state of the input value.  If there is a state
   * transition then create and fire the appropriate event.
   */
  protected void checkAlarms(BStatusValue out)
  {
  	/*
  	 * newAlarmState will be set to fault or offnormal when one of their respective algorithms indicates
  	 * the out value is in that state, or null if the point does not indicate a change.
  	 */
  	BAlarmState  newAlarmState = null;
  	boolean     ackRequired    = true;
  	
  	/* 
  	 * alarmState keeps track of the algorithm that is currently being used to calculate
  	 * offnormal or fault conditions.
  	 */
  	BAlarmState alarmState = getAlarmState();
      
    // Without an alarm service there is nothing to record, so the state is left unchanged.
    if (Sys.getService(BAlarmService.TYPE) == null)
    {
      return;
    }
   
   /*
    * if the point is disabled or stale, return.
    */
    if (out.getStatus().isDisabled() ||
        out.getStatus().isStale())
    {
      return;
    }

    /*
     * If the inhibit timer is active, or the alarmInhibit is active,
     * we want to make sure the alarm state is normal.
     * We do this by setting newAlarmState to normal this is done in order to clear out any
     * remnants of a previous alarm that was going on when the inhibit time went 
     * active, and it makes sure that when the inhibit time elapses and there is still an offnormal 
     * condition, that it can be recalculated from scratch, and if it is outside of hysteresis criteria 
     * a new alarm will be generated. 
     */
    boolean useInhibit = (getInhibitTime().getMillis() == 0 && getAlarmInhibit().getBoolean()) ||
                        (((inhibitTicket == null || inhibitTicket.isExpired()) &&  getAlarmInhibit().getBoolean()) || 
                             ((inhibitTicket != null && !inhibitTicket.isExpired()) &&  !getAlarmInhibit().getBoolean()));

    if (useInhibit)
    {
       // Inhibit forces a transition to normal only if currently off normal. That clears algorithm
       // remnants so the condition is recalculated from scratch once inhibit ends.
       if (alarmState != BAlarmState.normal)
       {
         //if we are inhibited, make sure to reset any 
         //counters and such and set the state to normal
         newAlarmState = BAlarmState.normal;
       }
    }
    else
    {
      //fault is checked first so that it takes priority over offnormal
      if (getAlarmEnable().isToFault())
      {
        newAlarmState = getFaultAlgorithm().checkFault(out);
      }
      
      /*
       * If fault alarms are no longer enabled while in fault,
       * return to normal.
       */
      if (alarmState == BAlarmState.fault && !getAlarmEnable().isToFault())
      {
      	newAlarmState = BAlarmState.normal;
      }
      
      // When the fault check returns normal, meaning it is leaving fault, the offnormal algorithm
      // is asked too. A point that goes straight from fault to a limit alarm then does not stop at
      // normal.
      if (newAlarmState != BAlarmState.fault && getAlarmEnable().isToOffnormal())
      {
        if(newAlarmState == null)
        {
          // While in fault with no fault change reported, offnormal is not evaluated, so fault
          // keeps priority.
          if (alarmState != BAlarmState.fault)
          {
            //no state change reported yet, ask the offnormal algorithm.
            newAlarmState = getOffnormalAlgorithm().checkAlarmState(out,getTimeDelay().getMillis(),getTimeDelayToNormal().getMillis());
          }
        }
        else if (newAlarmState == BAlarmState.normal)
        {
          //leaving fault, so check the offnormal conditions as well.
          newAlarmState = getOffnormalAlgorithm().checkAlarmState(out,getTimeDelay().getMillis(),getTimeDelayToNormal().getMillis());
          
          if (newAlarmState == null)
          {
            //no offnormal condition was reported, so stay with normal.
            newAlarmState = BAlarmState.normal;
          }
        }
      }     
      // This runs last so that disabling offnormal forces normal even if the algorithm just
      // reported an offnormal state.
      if(alarmState.isOffnormal() && !getAlarmEnable().isToOffnormal())
      {
      	// offnormal alarms are no longer enabled while offnormal, return to normal.
      	newAlarmState = BAlarmState.normal;
      }
    }

    /*
     * If we have a new state, then we need to mark the property, and generate a topic.
     * Otherwise, it is just a matter of adjusting the timers.
     */
    if(newAlarmState != null)
    {
    	// Each status bit is set only when its transition type is enabled, but it is always
    	// cleared when the new state is not that condition.
    	if (getAlarmEnable().isToOffnormal() && newAlarmState.isInAlarm())
    	{
    		setStatus(BStatus.makeAlarm(getStatus(), true));
    	}
    	else if(!newAlarmState.isInAlarm())
    	{
    		setStatus(BStatus.makeAlarm(getStatus(), false));
    	}
    	
    	if(getAlarmEnable().isToFault() && newAlarmState == BAlarmState.fault)
    	{
    		setStatus(BStatus.makeFault(getStatus(), true));
    	}
    	else if(newAlarmState != BAlarmState.fault)
    	{
    		setStatus(BStatus.makeFault(getStatus(), false));
    	}

    	//moving on to normal
    	if (newAlarmState == BAlarmState.normal)
    	{
        ackRequired = alarmStateTransition(BSourceState.normal, BAlarmState.normal, out);
        
        // A return to normal still needs an ack if the transition that started the alarm needed
        // one. That is offnormal for limit or offnormal states, otherwise fault.
        if (alarmState.isOffnormal())
        {
          ackRequired = ackRequired || support.isAckRequired(BSourceState.offnormal);
        }
        else if (alarmState.isInAlarm())
        {
          ackRequired = ackRequired || support.isAckRequired(BSourceState.fault);
        }
    	}
    	else if (newAlarmState == BAlarmState.fault)
      {
    	  ackRequired = alarmStateTransition(BSourceState.fault, BAlarmState.fault, out);
      }
      else
      {
        //moving on to offnormal
        ackRequired = alarmStateTransition(BSourceState.offnormal, newAlarmState, out);
      }
    	
    	// record the new state
    	setAlarmState(newAlarmState);
    	timeOfLastStateChange = Clock.ticks();
    	setTimeInCurrentState(BRelTime.DEFAULT);
    	// This is recorded but never read in the code shown here.
    	unackedAlarm = ackRequired;

    }
    else
    {
    	//if we have no change in alarm states, simply set the property for 
    	//alarm and fault if they are marked, and set the time in current state
    	
    	if (getAlarmEnable().isToOffnormal())
    	{
    		setStatus(BStatus.makeAlarm(getStatus(), alarmState.isInAlarm()));
    	}

    	if(getAlarmEnable().isToFault())
    	{
    		setStatus(BStatus.makeFault(getStatus(), alarmState == BAlarmState.fault));
    	}

    	
    	setTimeInCurrentState(BRelTime.make(Clock.ticks() - timeOfLastStateChange));
    }
    
    BAlarmTransitionBits ackedTrans = getAckedTransitions();

    //if we should be sending alarms, but there are none to ack..., flip the bit to OFF.
    if (getAlarmEnable().isToOffnormal() || getAlarmEnable().isToFault())
    {
    	// The unacked bit is cleared when all three transitions are acked or the last transition
    	// needed no ack. ackRequired stays true on ticks with no state change, so the acked bits
    	// decide the outcome.
    	if((ackedTrans.isToOffnormal() && ackedTrans.isToFault() && ackedTrans.isToNormal()) || !ackRequired)
    	{
        setStatus(BStatus.makeUnackedAlarm(getStatus(), false));
    	}
      else
      {
        setStatus(BStatus.makeUnackedAlarm(getStatus(), true));
      }
  	}

    // Re-runs the evaluation once after a limit alarm clears, so a value that has already crossed
    // the opposite limit raises its own alarm now instead of waiting for the next execute. The
    // recursion ends because alarmState is normal on the second pass.
    if ((alarmState == BAlarmState.lowLimit || alarmState == BAlarmState.highLimit) && newAlarmState == BAlarmState.normal)
    {
    	checkAlarms(out);
    }
  		
  }

  /**
   * Change the alarm state of the data source.
   *
   * @param sourceState transition to
   * @param newAlarmState the new alarm state
   * @param out the point's working value
   * @return true if the transition requires an acknowledgement
   */
  private boolean alarmStateTransition(BSourceState sourceState,
                                       BAlarmState newAlarmState,
                                       BStatusValue out)
  {
    // The entries here become the facets of the alarm record. Metadata keys added later overwrite
    // built-in keys of the same name.
    HashMap<String, BIDataValue> map = new HashMap<>();
    BFormat msgText = null;
    BOrd ord = BOrd.NULL;
    Property alarmTimesProp = null;
    int alarmsNdx     = 0;
    
    ord = getHyperlinkOrd();
    
    if (sourceState == BSourceState.offnormal)
    {
      map.put("offnormalValue", BString.make(out.valueToString(getPointFacets())));
      map.put("alarmValue", (BIDataValue)out.getValueValue());
    }
    else if (sourceState == BSourceState.fault)
    {
      map.put("faultValue", BString.make(out.valueToString(getPointFacets())));
      map.put("alarmValue", (BIDataValue)out.getValueValue());
    }
    
    
    map.put("presentValue",   BString.make(out.valueToString(getPointFacets())));
    // fromState is read before setAlarmState, so it still holds the previous state.
    map.put("fromState", BString.make(getAlarmState().getTag()));
    map.put("toState", BString.make(newAlarmState.getTag()));


    map.put("sourceName", BString.make(getSourceName().format(this)));
    if (!ord.isNull())
    {
      map.put("hyperlinkOrd", BString.make(ord.toString()));
    }
    if (!getSoundFile().isNull())
    {
      map.put("soundFile", BString.make(getSoundFile().toString()));
    }
    if (!getAlarmIcon().isNull())
    {
      map.put("icon", BString.make(getAlarmIcon().toString()));
    }

    try
    {
      if (!getAlarmInstructions().equals(BAlarmInstructions.NULL))
      {
        map.put("instructions", BString.make(getAlarmInstructions().encodeToString()));
      }
    }
    catch (Exception e)
    {
      log.log(Level.SEVERE, "Could not encode Alarm Instructions", e);
    }

    /*
     * Get any facets set in the BAlarmSourceExt's metaData slot, and add them to the map presented to the AlarmSupport
     * object when creating the alarmRecord.
     */

    BFacets alarmMetaData = getMetaData();
    String[] keys = alarmMetaData.list();
    for (int i = 0; i < keys.length; i++)
    {
      // Each metadata value is cast to BIDataValue, so a non-data facet value throws
      // ClassCastException here.
      map.put(keys[i], (BIDataValue)alarmMetaData.get(keys[i]));
    }
    
    /* Set the msgText from the source data */
    if (sourceState == BSourceState.normal)
    {
      map.put("msgText", BString.make(getToNormalText().getFormat()));
      
      // For a return to normal, the offnormal algorithm writes data if leaving an in-alarm state,
      // otherwise the fault algorithm does.
      if(getAlarmState().isInAlarm())
      {
        getOffnormalAlgorithm().writeAlarmData(out, map);  
      }
      else
      {
        getFaultAlgorithm().writeAlarmData(out, map);
      }
      
    }
    else if (sourceState == BSourceState.offnormal)
    {
      
      map.put("msgText", BString.make(getToOffnormalText().getFormat()));
      // The count in the record is the stored count plus one, matching the increment applied to
      // the timestamps below.
      map.put(BAlarmTimestamps.count.getDefaultDisplayName(null), 
          BInteger.make(getToOffnormalTimes().getCount() + 1));
      
      getOffnormalAlgorithm().writeAlarmData(out, map);
      alarmTimesProp = toOffnormalTimes;

    }
    else if (sourceState == BSourceState.fault)
    {
      map.put("msgText", BString.make(getToFaultText().getFormat()));
      map.put(BAlarmTimestamps.count.getDefaultDisplayName(null), 
          BInteger.make(getToFaultTimes().getCount() + 1));
      
      getFaultAlgorithm().writeAlarmData(out, map);
      alarmTimesProp = toFaultTimes;
    }
    else
    {
      // Only normal, offnormal and fault are expected from callers.
      throw new IllegalStateException();
    }



    /* Pass the alarm transition to the alarm service. */
		boolean ackRequired = false;
    try
    {
      ackRequired = support.isAckRequired(sourceState);
      BAlarmRecord rec = null;

      if (sourceState == BSourceState.normal)
      {
        // No record is returned for normal, so rec stays null and the timestamp block below is
        // skipped.
        support.toNormal(BFacets.make(map), null);
      }
      else if (sourceState == BSourceState.offnormal)
      {
        rec = support.newOffnormalAlarm(BFacets.make(map));
        lastOffnormalTime = rec.getTimestamp();
        fireToOffnormal(rec);
      }
      else if (sourceState == BSourceState.fault)
      {
        rec = support.newFaultAlarm(BFacets.make(map));
        lastFaultTime = rec.getTimestamp();
        fireToFault(rec);
      }

      if (rec != null)
      {
        /*
         * If this was a normal transition, we will fill in the BAlarmTimestamps
         * with the normal time.
         */
        if (sourceState == BSourceState.normal)
        {
          // keep coherent the previous timestamps
          BAlarmTimestamps alarmTimes = getToOffnormalTimes();
          if (!alarmTimes.getAlarmTime().isNull())
          {
            alarmTimes.setNormalTime(rec.getNormalTime());
          }
          alarmTimes = getToFaultTimes();
          if (!alarmTimes.getAlarmTime().isNull())
          {
            alarmTimes.setNormalTime(rec.getNormalTime());
          }
        }
       
        /*
         * If this alarm initiated a state transition to
         * offnormal or fault.
         */
        if (alarmTimesProp != null)
        {
          BAlarmTimestamps alarmTimes = (BAlarmTimestamps)get(alarmTimesProp);
          alarmTimes.setAlarmTime(rec.getTimestamp());
          alarmTimes.setAckTime(BAbsTime.NULL);
          alarmTimes.setNormalTime(BAbsTime.NULL);
          alarmTimes.setCount(alarmTimes.getCount() + 1);
        }
                
      }

      // A transition that needs an ack clears its acked bit until doAckAlarm sets it again.
      if(ackRequired)
      {
        BAlarmTransitionBits ackedTrans = getAckedTransitions();
        setAckedTransitions(BAlarmTransitionBits.make(ackedTrans,
          sourceState.getAlarmTransitionBits(), false));
      }
      
    }
    catch(ServiceNotFoundException e)
    {
      // the AlarmService is either not present on the station
      // or has never been started.
    	log.severe("AlarmState Transition Failed - AlarmService not found.");
    }
    catch (Exception e)
    {
      log.log(Level.SEVERE, "AlarmState Transition Failed: " + e, e);
    }
    
		return ackRequired;
  }

  public void fireToNormal(BAlarmRecord record)
  {
    lastToNormalTime = record.getNormalTime();
    
    // Normal times are stamped only on timestamp sets that recorded an alarm.
    if (record.getSourceState().getOrdinal()==BSourceState.NORMAL)
    {
      // keep coherent the previous timestamps
      BAlarmTimestamps alarmTimes = getToOffnormalTimes();
      if (!alarmTimes.getAlarmTime().isNull())
      {
        alarmTimes.setNormalTime(record.getNormalTime());
      }
      alarmTimes = getToFaultTimes();
      if (!alarmTimes.getAlarmTime().isNull())
      {
        alarmTimes.setNormalTime(record.getNormalTime());
      }
    }
    
    fire(toNormal,record, null);
  }

  public BAbsTime getLastOffnormalTime()
  {
    return lastOffnormalTime;
  }

  public BAbsTime getLastFaultTime()
  {
    return lastFaultTime;
  }

  public BAbsTime getLastToNormalTime()
  {
    return lastToNormalTime;
  }

  public BAbsTime getLastAckTime()
  {
    return lastAckTime;
  }

  public BIcon getIcon() { return icon; }
  private static final BIcon icon
    = BIcon.make(BIcon.std("control/controlExtension.png"),
      BIcon.std("badges/alarm.png"));

  private static void dump(String s)
  {
    System.out.println(s);
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  private Clock.Ticket ticket;
  private Clock.Ticket inhibitTicket;
  private long timeOfLastStateChange    = 0L;
  private AlarmSupport support;
  private boolean unackedAlarm = false;
  private BAbsTime lastOffnormalTime = BAbsTime.NULL;
  private BAbsTime lastFaultTime = BAbsTime.NULL;
  private BAbsTime lastToNormalTime = BAbsTime.NULL;
  private BAbsTime lastAckTime = BAbsTime.NULL;
  private static Logger log = Logger.getLogger("alarm");
  
  private boolean atSteadyState = false;
  
}
