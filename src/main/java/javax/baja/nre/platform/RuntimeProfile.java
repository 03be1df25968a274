package javax.baja.nre.platform;

/**
 * RuntimeProfile names the part of a module a jar holds, as in "baja-rt.jar":
 * rt the runtime, ux the browser user interface, wb the workbench, se the
 * desktop user interface, doc the documentation.
 */
public enum RuntimeProfile
{
  /**
   * Declaration order sets ordinal() and compareTo, so reordering the constants changes both.
   */
  rt,
  ux,
  wb,
  se,
  doc
}
