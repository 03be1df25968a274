package javax.baja.alarm.ext.offnormal;

import java.util.Map;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.baja.control.BStringPoint;
import javax.baja.status.BStatusString;
import javax.baja.status.BStatusValue;
import javax.baja.sys.BComponent;
import javax.baja.sys.BString;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * This algorithm does a regular expression match against the text
 * value of the point.  If not matched (or matched if normalOnMatch is false)
 * an offNormal alarm is generated.
 */
public class BStringChangeOfStateAlgorithm
  extends BTwoStateAlgorithm
{

////////////////////////////////////////////////////////////////
// Property "expression"
////////////////////////////////////////////////////////////////

 /*
   The regular expression used to match the point's value.
   Care should be taken to be as specific as possible when creating this regular expression.
   String-based point changes may be infrequent or high in volume depending on the application.
   Thus, it is best to have a narrow definition of a "normal" value. That way, any other non-normal values
   will be identified and reported.  A regular expression that is very broad reduces the usefulness of
   the alarm extension.
   default - matches everything
 */
 public static final Property expression = newProperty(0, ".*", null);
   
 /**
  * Get the {@code expression} property.
  * The regular expression used to match the point's value.
  * Care should be taken to be as specific as possible when creating this regular expression.
  * String-based point changes may be infrequent or high in volume depending on the application.
  * Thus, it is best to have a narrow definition of a "normal" value. That way, any other non-normal values
  * will be identified and reported.  A regular expression that is very broad reduces the usefulness of
  * the alarm extension.
  * default - matches everything
  * @see #expression
  */
 public String getExpression() { return getString(expression); }

 /**
  * Set the {@code expression} property.
  * The regular expression used to match the point's value.
  * Care should be taken to be as specific as possible when creating this regular expression.
  * String-based point changes may be infrequent or high in volume depending on the application.
  * Thus, it is best to have a narrow definition of a "normal" value. That way, any other non-normal values
  * will be identified and reported.  A regular expression that is very broad reduces the usefulness of
  * the alarm extension.
  * default - matches everything
  * @see #expression
  */
 public void setExpression(String v) { setString(expression, v, null); }

////////////////////////////////////////////////////////////////
// Property "normalOnMatch"
////////////////////////////////////////////////////////////////

 /*
   Specifies whether the alarm goes into or out of the offnormal state when there is a match with the regular expression.
   If true, the normal state occurs when a match is made. If false, the offnormal state occurs when a match is made.
 */
 public static final Property normalOnMatch = newProperty(0, true, null);
   
 /**
  * Get the {@code normalOnMatch} property.
  * Specifies whether the alarm goes into or out of the offnormal state when there is a match with the regular expression.
  * If true, the normal state occurs when a match is made. If false, the offnormal state occurs when a match is made.
  * @see #normalOnMatch
  */
 public boolean getNormalOnMatch() { return getBoolean(normalOnMatch); }

 /**
  * Set the {@code normalOnMatch} property.
  * Specifies whether the alarm goes into or out of the offnormal state when there is a match with the regular expression.
  * If true, the normal state occurs when a match is made. If false, the offnormal state occurs when a match is made.
  * @see #normalOnMatch
  */
 public void setNormalOnMatch(boolean v) { setBoolean(normalOnMatch, v, null); }

////////////////////////////////////////////////////////////////
// Property "caseSensitive"
////////////////////////////////////////////////////////////////

 /*
   Indicates whether the expression is case sensitive or not.
 */
 public static final Property caseSensitive = newProperty(0, true, null);
   
 /**
  * Get the {@code caseSensitive} property.
  * Indicates whether the expression is case sensitive or not.
  * @see #caseSensitive
  */
 public boolean getCaseSensitive() { return getBoolean(caseSensitive); }

 /**
  * Set the {@code caseSensitive} property.
  * Indicates whether the expression is case sensitive or not.
  * @see #caseSensitive
  */
 public void setCaseSensitive(boolean v) { setBoolean(caseSensitive, v, null); }

 //////////////////////////////////////////////////////////////
 // Type
 //////////////////////////////////////////////////////////////
 
 @Override
 public Type getType() { return TYPE; }
 public static final Type TYPE = Sys.loadType(BStringChangeOfStateAlgorithm.class);

  //////////////////////////////////////////////////////////////
  // Behaviors
  //////////////////////////////////////////////////////////////
    
  public boolean isGrandparentLegal(BComponent grandparent)
  {
    return (grandparent instanceof BStringPoint);
  }
  
  public void changed(Property p, Context cx)
  {   	  
    super.changed(p, cx); 
    
    if (!isRunning()) return;
    
    // Change in the regular expression or its case sensitivity
    if (p.equals(expression) || p.equals(caseSensitive))
    {
      // The pattern is compiled only when the text or the flags change, not on every evaluation.
      init();
    }
    
    executePoint();
  }

  public void started()
  {
    init();
    // The pattern must exist before the superclass starts, since start-up may evaluate the point.
    super.started();
  }

  private void init()
  {
    try
    {
      // DOTALL lets "." match line breaks, so the default ".*" matches multi-line values.
      int flags = Pattern.DOTALL;
      if (!getCaseSensitive()) flags |= Pattern.CASE_INSENSITIVE;
      // find() is used below, so the expression matches anywhere in the text unless it is anchored
      // with ^ and $.
      pattern = Pattern.compile(getExpression(), flags);
    }
    catch (PatternSyntaxException e)
    {
      log.log(Level.SEVERE, "Invalid expression: " + getExpression(), e);
      // An invalid expression leaves the pattern null. isNormal then treats every value as normal
      // rather than failing.
      pattern = null;
    }
  }
  
  protected boolean isNormal(BStatusValue o)
  {
    BStatusString s = (BStatusString) o;
    // A null status is always considered normal, whatever the expression.
    if (s.getStatus().isNull()) return true;
    
    if (pattern == null) return true;
    Matcher matcher = pattern.matcher(s.getValue());
    boolean found = matcher.find();
    // With normalOnMatch false, the result is inverted, so a match means offnormal.
    return getNormalOnMatch() ? found : !found;
  }

  public void writeAlarmData(BStatusValue o, Map map)
  {
    map.put("status",  BString.make(o.getStatus().toString(null)));
  }

  private Pattern pattern;
}
