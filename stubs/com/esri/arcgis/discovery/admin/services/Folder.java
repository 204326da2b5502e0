/* Stand-in for a folder of the site's services: a sub-folder of the site folder's services/. */
package com.esri.arcgis.discovery.admin.services;

public class Folder
{
}
