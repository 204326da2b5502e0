package com.esri.arcgis.discovery.stream.api;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.stream.ForbiddenException;
import com.esri.arcgis.discovery.stream.UnauthorizedException;

import java.io.IOException;

/**
 * Hands out senders to the stream services of this machine; null for a service that is not served.
 */
public interface StreamMessageService
{
  /**
   * A service not served here gives null rather than an exception. The declared exceptions cover
   * the other refusals.
   */
  StreamMessageSender getStreamMessageSender(String folderName, String serviceName)
      throws AdminException, UnauthorizedException, ForbiddenException, IOException;
}
