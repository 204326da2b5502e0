/*
 * Stand-in for the host site's configuration store, read from a site folder of JSON files:
 * site.json (machines, clusters, security, tokens, connections, data sources, global properties)
 * and services/[<folder>/]<service>.<type>.json. Nothing is cached: each call reads the files.
 */
package com.esri.arcgis.discovery.admin.store;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.cluster.Cluster;
import com.esri.arcgis.discovery.admin.services.Folder;
import com.esri.arcgis.discovery.admin.services.Service;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.MissingNode;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Iterator;
import java.util.Map;

public class ConfigStore
{
  private static final ObjectMapper MAPPER = new ObjectMapper();
  private final File siteFolder;

  ConfigStore(File siteFolder)
  {
    this.siteFolder = siteFolder;
  }

  /** A JSON file of the site folder; a missing file reads as a missing node. */
  public JsonNode read(String path)
  {
    return read(new File(siteFolder, path));
  }

  public JsonNode read(File file)
  {
    if( !file.isFile() )
      return MissingNode.getInstance();
    try
    {
      return MAPPER.readTree(file);
    }
    catch( IOException e )
    {
      throw new UncheckedIOException(e);
    }
  }

  /** The folder's service files, for folder names as the callers give them (null, "" or "/" for the root). */
  public File servicesFolder(String folderName)
  {
    if( folderName == null || folderName.isEmpty() || folderName.equals("/") )
      return new File(siteFolder, "services");
    return new File(siteFolder, "services/" + folderName);
  }

  public Folder getFolder(String folderName)
  {
    return servicesFolder(folderName).isDirectory() ? new Folder() : null;
  }

  public Service getService(String folderName, String serviceName, String type)
  {
    File file = new File(servicesFolder(folderName), serviceName + "." + type + ".json");
    return file.isFile() ? new Service(read(file)) : null;
  }

  public Cluster getClusterForMachine(String machineName) throws AdminException
  {
    Iterator<Map.Entry<String, JsonNode>> clusters = read("site.json").path("clusters").fields();
    while( clusters.hasNext() )
    {
      Map.Entry<String, JsonNode> cluster = clusters.next();
      for( JsonNode member: cluster.getValue() )
      {
        if( member.asText().equalsIgnoreCase(machineName) )
          return new Cluster(cluster.getKey());
      }
    }
    throw new AdminException("The machine " + machineName + " is in no cluster of the site.");
  }
}
