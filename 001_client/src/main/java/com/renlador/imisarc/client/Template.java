package com.renlador.imisarc.client;

import com.renlador.annotation.NotNull;
import com.renlador.imisarc.client.G1XmlTraffic.ReadProperty;
import com.renlador.imisarc.client.G1XmlTraffic.TemplateDescriptor;
import com.renlador.util.BitVector64;
import com.renlador.util.IReadOnlyList;
import com.renlador.util.IReadOnlyMap;
import com.renlador.util.ReadOnlyArrayList;
import com.renlador.util.ReadOnlyTreeMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * A template definition.
 */
public class Template {
  // Static ----------------------------------------------------------------------------------------------------------

  /** The id of the flag "email archival capable". */
  private static long mMaskIsEmailArchivalCapable= BitVector64.createMask();
  /** The id of the flag "versionable". */
  private static long mMaskIsVersionable= BitVector64.createMask(mMaskIsEmailArchivalCapable);

  /** The id of the system namespace. */
  public static final String TEMPLATE_NS_SYSTEM= "sys";
  /** The id of the retention namespace. */
  public static final String TEMPLATE_NS_RET= "ret";
  /** The delimiter between namespace and property. */
  public static final String TEMPLATE_DELIMITER= ":";

  // Members ---------------------------------------------------------------------------------------------------------

  /** The list of properties. */
  private IReadOnlyList<ReadOnlyProperty> mPropertyList;
  //# The map of properties.
  private IReadOnlyMap<String, ReadOnlyProperty> mProperties;
  //# The template data.
  private TemplateDescriptor mData;
  //# The template flags.
  private BitVector64 mFlags;

  // Construction ----------------------------------------------------------------------------------------------------

  /**
   * The constructor.
   * @param data The template data; must not be <code>null</code>.
   */
  Template(@NotNull TemplateDescriptor data) {
    mData= data;
    // The list keeps the descriptor's order, while the map is sorted by property name. With
    // duplicate names, both stay in the list but the map keeps the last one.
    List<ReadOnlyProperty> propertyList= new ArrayList<>();
    Map<String, ReadOnlyProperty> propertiesMap= new TreeMap<>();
    List<ReadProperty> properties= mData.getProperties();
    // A null or empty property list still yields empty collections, so the getters never return
    // null.
    if ((null != properties) && (0 < properties.size())) {
      for (ReadProperty readProperty : properties) {
        // Template properties are created without an owner.
        ReadOnlyProperty readOnlyProperty= new ReadOnlyProperty(null, readProperty);
        propertyList.add(readOnlyProperty);
        propertiesMap.put(readProperty.getName(), readOnlyProperty);
      }
    }
    // Both collections are wrapped read-only once here, and the getters return these same
    // instances on each call.
    mProperties= new ReadOnlyTreeMap<>(propertiesMap);
    mPropertyList= new ReadOnlyArrayList<>(propertyList);
    // Flags are read once at construction; a later change in mData is not seen.
    mFlags= new BitVector64(mData.getFlags());
  } // ctor

  // Methods ---------------------------------------------------------------------------------------------------------

  /**
   * Gets the id of the template.
   * @return The template id; never <code>null</code>.
   */
  @NotNull
  public String getId() {
    // The non-null promise depends on the descriptor's id.
    return mData.getId();
  } // getId()

  /**
   * Gets the description.
   * @return The description.
   */
  public String getDescription() {
    return mData.getDescription();
  } // getDescription()

  /**
   * Gets the label.
   * @return The label.
   */
  public String getLabel() {
    return mData.getLabel();
  } // getLabel()

  /**
   * Gets the flag "email archival capable".
   * @return The flag.
   */
  public boolean isEmailArchivalCapable() {
    return mFlags.getBit(mMaskIsEmailArchivalCapable);
  } // isEmailArchivalCapable()

  /**
   * Gets the flag "versionable".
   * @return The flag.
   */
  public boolean isVersionable() {
    return mFlags.getBit(mMaskIsVersionable);
  } // isVersionable()

  /**
   * Gets the entity type.
   * @return The entity type.
   */
  public EntityType getEntityType() {
    return mData.getEntityType();
  } // getEntityType()

  /**
   * The number of archived entities based on this type.
   * @return The count.
   */
  public long entityCount() {
    return mData.entityCount();
  } // entityCount()

  /**
   * Gets the list of properties.
   * @return The list; never <code>null</code>.
   */
  @NotNull
  public IReadOnlyList<ReadOnlyProperty> getPropertyList() {
    return mPropertyList;
  } // getPropertyList()

  /**
   * Gets the map of properties.
   * @return The map; never <code>null</code>.
   */
  @NotNull
  public IReadOnlyMap<String, ReadOnlyProperty> getProperties() {
    return mProperties;
  } // getProperties()
} // Template
