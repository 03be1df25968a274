package com.tridium.nre.util;

/**
 * IElement is a read-only view of an XML element: its name and attributes.
 */
public interface IElement
{
  /**
   * The element's local name.
   */
  String name();

  /**
   * The value of an attribute; fails if it is missing.
   */
  String get(String name);

  /**
   * The value of an attribute, or def if it is missing.
   */
  String get(String name, String def);

  /**
   * The int value of an attribute, or def if it is missing.
   */
  int geti(String name, int def);
}
