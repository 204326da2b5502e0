/* Stand-in for the big data store's write modes: only upsert is used. */
package com.esri.arcgis.bds;

public enum SaveMode
{
  Upsert
}
