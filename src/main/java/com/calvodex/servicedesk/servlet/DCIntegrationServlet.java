/*
 * Serves POST calls from the Endpoint Central integration, choosing a branch from the "operation"
 * parameter, and runs a branch only when the current user holds the SDAdmin role. "validateticket"
 * writes back the properties from ticket validation, "post_service_status" records whether the
 * server started or failed, and "uploadLogs" saves an uploaded log archive under the logs/UEM logs
 * folder. Every exception from the role check or from a branch is caught and logged. After that,
 * on an MSP licence, the MSP call flag is cleared. The JSON replies share one shape, built by
 * createResponseObject.
 */
package com.calvodex.servicedesk.servlet;

import com.adventnet.iam.security.UploadedFileItem;
import com.adventnet.iam.xss.IAMEncoder;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.mesolutions.sso.SDPAuthenticationUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.asset.dc.DCAPIChannel;
import com.calvodex.servicedesk.asset.util.DCBundlingUtil;
import com.calvodex.servicedesk.helpdesk.util.UEMMetaDataUtil;
import com.calvodex.servicedesk.security.SecurityUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class DCIntegrationServlet  extends HttpServlet
{
    private static Logger logger = Logger.getLogger(DCIntegrationServlet.class.getName());

    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        // A missing operation returns at once with an empty body, so the MSP flag reset at the end
        // of doPost is skipped only in this case.
        String operation = request.getParameter("operation");

        logger.log(Level.INFO, "operation :: {0}", new Object[]{operation});

        if(operation == null){
            return;
        }
        try{
            // Exceptions from here on reach the outer catch, which logs a role message whatever
            // the cause. An unknown operation, or a user without the role, gets an empty response.
            if(ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin"))
            {
                if(operation.equals("validateticket")) {
                    try
                    {
                        // On failure only a log entry is written, and the response carries
                        // whatever body was already written, if any.
                        handleValidateTicket(request, response);
                    }
                    catch (Exception e)
                    {
                        logger.log(Level.SEVERE, "Failed to authenticate Desktop Central for remote");
                        e.printStackTrace();
                    }
                }
                else if(operation.equals("post_service_status"))
                {
                    String statusCode = request.getParameter("status_code");
                    String message = request.getParameter("message");

                                try(PrintWriter out = response.getWriter()) {
                                response.setContentType("application/json");
                                response.setCharacterEncoding("UTF-8");

                                response.setHeader("Content-disposition", "attachment; filename=post_service_status.json");

                                // Only the exact pair counts, so status_code "200" with message
                                // "failed" falls through to the 4001 reply.
                                if(("200".equals(statusCode) && "started".equals(message)))
                                {
                                    logger.log(Level.INFO,"DC server is running!!");
                                    DCBundlingUtil.getInstance().markUEMProductAsRunning("Endpoint Central");

                                    // The shutdown hook registration is logged as a remote command
                                    // before it happens.
                                    SecurityUtil.logRemoteCommand("Scan : DCIntegrationServlet - Adding ShutdownHook","");
                                    DCBundlingUtil.getInstance();
									DCBundlingUtil.registerShutDown();

                                    out.print(createResponseObject("2000", "success", null).toString());
                                }
                                else if("100".equals(statusCode) && "failed".equals(message))
                                {
                                    // A start failure (100/failed) moves the stored status back to
                                    // downloaded and is still answered with success code 2000.
                                    DCBundlingUtil.getInstance().setDCStatus(DCBundlingUtil.DC_STATUS_DOWNLOADED);
                                    out.print(createResponseObject("2000", "success", null).toString());
                                }
                                else
                                {
                                    out.print(createResponseObject("4001", "failure", "Unexpected input recieved").toString());
                                }
                    } catch(Exception e){
                        logger.log(Level.INFO, "Exception while setting dc running status :: {0}", new Object[]{e.getMessage()});
                    }
                }
                else if (operation.equals("uploadLogs")) {
                    // This writer is not in try-with-resources, so both the success and the
                    // failure paths close it themselves.
                    response.setHeader("Content-disposition", "attachment; filename=uploadlogs.json");
                    response.setContentType("application/json");
                    response.setCharacterEncoding("UTF-8");
                    PrintWriter out = response.getWriter();
                    try {
                        // Only the first uploaded item is used. If the attribute is absent or the
                        // list is empty, the exception lands in the catch below and the caller
                        // gets code 4000.
                        ArrayList<UploadedFileItem> fileList = (ArrayList)request.getAttribute("MULTIPART_FORM_REQUEST");

                        UploadedFileItem uploadedFileItem = fileList.get(0);
                        String productName = request.getParameter("productName");

                        String fileName = DCAPIChannel.getInstance().getDCLogsFileName();

                        String fileDir = SDDataManager.getInstance().getRootDir()
                            + File.separator+"logs"+File.separator+"UEM logs";

                        // The final file name is settled against the folder before existing log
                        // files are cleared from it.
                        fileName = AttachmentUtil.getInstance().checkAndUpdateFileName(fileDir,fileName);

                        DCAPIChannel.getInstance().clearDCLogsFile(fileDir);

                        Path targetDir = Paths.get(fileDir);

                        // Creating the directories does nothing when they already exist, so
                        // repeated uploads reuse the folder.
                        Files.createDirectories(targetDir);        
                        Path filePath = targetDir.resolve(fileName);

                        try (OutputStream outputStream = new FileOutputStream(filePath.toFile());
                             InputStream  stream = new FileInputStream(uploadedFileItem.getUploadedFile())) {
                            byte[] buffer = new byte[4096];
                            int bytesRead;
                            // The upload is copied in 4096-byte chunks until read returns -1 at
                            // end of stream.
                            while ((bytesRead = stream.read(buffer)) != -1) {
                                outputStream.write(buffer, 0, bytesRead);
                            }
                            
                            // The download metadata is recorded only after the whole file has been
                            // copied, so a failed copy leaves it unchanged.
                            UEMMetaDataUtil.setOngoingLogsDownloadDetails( "fileName", fileName);
                            UEMMetaDataUtil.setOngoingLogsDownloadDetails( "fileWrittenTime", System.currentTimeMillis());
                            UEMMetaDataUtil.setOngoingLogsDownloadDetails( "isFileStreaming", false);
                            logger.log(Level.INFO, "EC Logs zip file saved successfully at: "+filePath);
                        } catch (IOException e) {
                            logger.log(Level.INFO, "Failed to save the ZIP file");
                            // The exception is rethrown so the outer handler answers with code
                            // 4000.
                            throw e;
                        }
                        logger.log(Level.INFO,productName+" logs imported successfully");
                        // The product name is HTML-encoded in the JSON remarks but is logged above
                        // as received.
                        out.print(createResponseObject("2000", "success", IAMEncoder.encodeHTML(productName) +" logs imported successfully").toString());
                        out.close();
                    } catch (Exception e) {
                        out.print(createResponseObject("4000", "failed", "Failed to import logs").toString());
                        out.close();
                        e.printStackTrace();
                    }
                }
            }
        }
        catch(Exception e){
            logger.log(Level.INFO, "Exception during DCIntegrationServlet -- please use proper roles to check these actions.. ");
        }
        // This runs for every non-null operation, including ones that failed, because all
        // exceptions above are caught.
        if (ServiceDeskUtil.isMSPLicense()) {
            MSPFactory.getMSPDeskUtil().setMspEnableCallMadeForECMSP(false);
        }
    }

    /**
     * Writes the validation result in java.util.Properties text format, with a comment line and a
     * timestamp line first. If validation returns null, the NullPointerException reaches the
     * caller's catch.
     */
    private void handleValidateTicket(HttpServletRequest req, HttpServletResponse res)throws Exception {
        String ticket = req.getParameter("ticket");
        Properties credential = SDPAuthenticationUtil.getInstance().validateTicket(ticket);
        ServletOutputStream out = res.getOutputStream();
        credential.store(out, "Ticket validation result");
    }

    /**
     * Builds {status_code, message, remarks}, leaving remarks out when it is null. For example,
     * ("2000","success",null) gives only the first two keys.
     */
    private JSONObject createResponseObject(String responseCode, String message, String remarks) {
        JSONObject response = new JSONObject();
        response.put("status_code", responseCode);
        response.put("message", message);
        if(remarks != null){
            response.put("remarks", remarks);
        }
        return response;
    }
}
