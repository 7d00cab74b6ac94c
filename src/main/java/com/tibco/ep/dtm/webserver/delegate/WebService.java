package com.tibco.ep.dtm.webserver.delegate;

import com.kabira.platform.KeyFieldValueList;
import com.kabira.platform.KeyManager;
import com.kabira.platform.KeyQuery;
import com.kabira.platform.LockMode;
import com.kabira.platform.annotation.Asynchronous;
import com.kabira.platform.annotation.Key;
import com.kabira.platform.annotation.KeyField;
import com.kabira.platform.annotation.KeyList;
import com.kabira.platform.annotation.Managed;
import com.tibco.ep.dtm.discovery.DiscoveryException;
import com.tibco.ep.dtm.discovery.Publish;
import com.tibco.ep.dtm.logging.LoggingHelpers;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A tracked instance for representing web services deployed in a node's web server.
 *
 */
@Managed
@KeyList(
        keys = {
                @Key(name = "ByName",
                        fields = "webServiceName",
                        unique = true,
                        mutable = false,
                        ordered = false),
                @Key(name = "ByEngine",
                        fields = {"engineName", "fragmentType"},
                        unique = false,
                        ordered = false),
        }
)

public class WebService {

    private static final Logger LOGGER = LoggerFactory.getLogger(WebService.class);

    final private String webServiceName;

    final private String fragmentType;

    final private String engineName;

    final private String classPath;

    private String documentationFileName;

    // Null until start supplies the server base URL.
    private String baseURL;

    private String authenticationRealm;

    // Set to true by start and back to false by stop and by the delegate's stop notifier.
    private boolean deployed = false;

    // classPath is the WAR archive path; it is both copied and read as a zip.
    public WebService(@KeyField(fieldName = "webServiceName")
                      final String webServiceName,
                      @KeyField(fieldName = "fragmentType")
                      final String fragmentType,
                      @KeyField(fieldName = "engineName")
                      final String engineName,
                      final String classPath) {
        this.webServiceName = webServiceName;
        this.fragmentType = fragmentType;
        this.engineName = engineName;
        this.classPath = classPath;

    }

    /**
     * Gets the fully qualified name of the web service.
     *
     * @return The fully qualified name of the web service.
     */
    public String getFullName() {
        // This dot-joined form is the discovery key for both registration and removal, including
        // removal in WebServerDelegate.
        return webServiceName + '.' + WebServerConstants.WEB_SERVER_NAME;
    }

    /**
     * Gets the name of the web service.
     *
     * @return The name of the web service.
     */
    public String getName() {
        return webServiceName;
    }

    /**
     * Gets the base url of the web service.
     *
     * @return The base url of the web service.
     */
    public String getBaseURL() {
        // Server base, "/" and the name, so base "B" and name "orders" give "B/orders". Before
        // setBaseURL, the result starts with "null".
        return baseURL + "/" + webServiceName;
    }

    /**
     * Gets the documentation address of the web service.
     *
     * @return The documentation address.
     */
    public Optional<String> getDocumentationAddress() {
        // Empty until getAndSetApidoc has found a documentation entry.
        if (documentationFileName == null) {
            return Optional.empty();
        }
        // Documentation sits under the server base, not the service URL. For example, base "B"
        // gives "B/apidoc/orders.json".
        return Optional.of(
                baseURL + "/apidoc/" + documentationFileName);
    }

    /**
     * Gets the web APIs authentication realm.
     *
     * @return The web APIs authentication realm.
     */
    public String getAuthenticationRealm() {
        return this.authenticationRealm;
    }

    /**
     * Gets the fragment type.
     *
     * @return The fragment type.
     */
    public String getFragmentType() {
        return this.fragmentType;
    }

    /**
     * Gets the engine name.
     *
     * @return The engine name.
     */
    public String getEngineName() {
        return this.engineName;
    }

    /**
     * Gets the class path.
     *
     * @return The class path.
     */
    public String getClassPath() {
        return this.classPath;
    }

    /**
     * Gets whether the web service is deployed or not within the web server.
     *
     * @return <code>true</code> if the web service is deployed, otherwise <code>false</code> if it is not.
     */
    public boolean isDeployed() {
        return this.deployed;
    }

    public void setDeployed(final boolean deployed) {
        this.deployed = deployed;
    }


    public void setAuthenticationRealm(final String authenticationRealm) {
        this.authenticationRealm = authenticationRealm;
    }

    public void setBaseURL(final String baseURL) {
        this.baseURL = baseURL;
    }

    /**
     * Copies the WAR file to the web services deploy directory
     */
    public void copyWARToDeployDirectory() {
        LOGGER.debug("copyWARToDeployDirectory " + webServiceName);
        final File warFile = new File(classPath);

        assert warFile.isFile() : classPath;

        final File destination = new File(
                WebServerConstants.WEB_SERVICE_DEPLOY_DIRECTORY + File.separator + webServiceName + WebServerConstants.CONTEXT_WAR_SUFFIX);

        // Copy the file to the deployment directory
        try {
            // A WAR of this name left by an earlier start is replaced. A failure is only logged, and
            // documentation extraction below still runs.
            Files.copy(warFile.toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (final IOException e) {
            LOGGER.warn(MessageFormat
                    .format(WebServerMessageBundle.WEBSERVICE_ARCHIVE_IO_WARN, classPath, LoggingHelpers.throwableToString(e, true, null)));
        }

        getAndSetApidoc();
    }

    /**
     * Removes the WAR file from the web services deploy directory
     */
    public void removeWARFromDeployDirectory() {
        final File warFile = new File(
                WebServerConstants.WEB_SERVICE_DEPLOY_DIRECTORY + File.separator + webServiceName + WebServerConstants.CONTEXT_WAR_SUFFIX);
        // A missing file is logged, but delete is still attempted, so a second error is logged as
        // well.
        if (!warFile.isFile()) {
            LOGGER.error(MessageFormat
                    .format(WebServerMessageBundle.WEBSERVICE_ARCHIVE_NOT_FOUND_WARN, warFile.getAbsolutePath()));
        }
        if (!warFile.delete()) {
            LOGGER.error(MessageFormat.format(WebServerMessageBundle.WEBSERVICE_WAR_DELETED_ERROR, webServiceName));
        }
    }

    /**
     * Removes the documentation file from the documentation directory
     */
    public void removeAPIDocFromAPIDocDirectory() {
        final File docDir = new File(WebServerConstants.API_DOCUMENTS_DIRECTORY);

        // listFiles returns null when the directory is missing or unreadable, and requireNonNull
        // then throws NullPointerException. Files match on the part of the name before the last
        // dot. For example, "orders.json" and "orders.yaml" match service "orders", while
        // "orders.v2.yaml" matches only service "orders.v2".
        for (final File file : Objects.requireNonNull(docDir.listFiles())) {
            if ((webServiceName + ".").equals(file.getName().substring(0, file.getName().lastIndexOf('.') + 1))) {
                file.delete();
            }
        }
    }

    /**
     * Stops the web service.
     */
    public void stop() {

        // Mark the web service as no longer deployed
        setDeployed(false);

        // Stopping leaves the WAR and documentation files in place; the remove methods must be
        // called separately.
        LOGGER.info(MessageFormat.format(WebServerMessageBundle.WEB_SERVICE_STOPPED_INFO, webServiceName));

        // Remove the web service from the service discovery
        removeWebServiceFromServiceDiscovery();

    }

    /**
     * Start the web service.
     * Copies war file to web service deployment directory, sets the authentication realm, registers to discovery
     * service.
     *
     * @param serverBaseURL
     *      The web server's base URL.
     * @param authenticationRealmName
     *      The realm name to be associated with the web service.
     */
    public void start(final String serverBaseURL, final String authenticationRealmName) {
        // Set this web service to be deployed
        setDeployed(true);

        // Set the base URL
        setBaseURL(serverBaseURL);

        // Copy the war file to the web server deployment directory
        copyWARToDeployDirectory();

        setAuthenticationRealm(authenticationRealmName);

        // Registration reads the base URL and the documentation address, both set earlier in this
        // method.
        registerWebServiceInServiceDiscovery();
    }

    /**
     * Gets the api document from a web service's war and sets the documentation address.
     */
    private void getAndSetApidoc() {
        // Stays empty when no entry matches; empty means no documentation was found.
        String documentSuffix = "";

        // Unzipping the war file
        try (final ZipInputStream zipIn = new ZipInputStream(new FileInputStream(classPath))) {
            ZipEntry entry = zipIn.getNextEntry();

            while (entry != null) {
                // matches() tests the whole entry name: it must start with WEB-INF/classes/apidoc
                // and end in json or yaml. Only the first match is extracted. The suffix keeps its
                // dot, so "WEB-INF/classes/apidoc/api.yaml" gives ".yaml" and a file named after
                // the service with ".yaml".
                if (entry.getName().matches("(WEB-INF/classes/apidoc).*(?:json|yaml)")) {
                    int index = entry.getName().lastIndexOf(".");
                    documentSuffix = entry.getName().substring(index);
                    String docPath = WebServerConstants.API_DOCUMENTS_DIRECTORY + File.separator + webServiceName +
                            documentSuffix;

                    extractFile(zipIn, docPath);
                    break;
                }
                zipIn.closeEntry();
                entry = zipIn.getNextEntry();
            }
        } catch (final IOException e) {
            LOGGER.warn(MessageFormat
                    .format(WebServerMessageBundle.WEBSERVICE_API_DOC_FOUND_IO_WARN, webServiceName, LoggingHelpers
                            .throwableToString(e, true, null)));
        }

        // generating the apidoc file name
        if (documentSuffix.isEmpty()) {
            LOGGER.info(MessageFormat.format(WebServerMessageBundle.WEBSERVICE_API_DOC_NOT_FOUND_INFO, webServiceName));
        }
        if (!documentSuffix.isEmpty()) {
            this.documentationFileName = webServiceName + documentSuffix;
        }
    }

    /**
     * Extracts the current zip entry to the specified file
     */
    private void extractFile(final ZipInputStream zipIn, final String filePath) throws IOException {
        try (final BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(filePath))) {
            // 5 * 1024 = 5120-byte copy buffer.
            final byte[] bytesIn = new byte[5 * 1024];
            int read;

            // read returns -1 at the end of the current entry rather than the whole archive, so
            // only this entry is copied.
            while ((read = zipIn.read(bytesIn)) != -1) {
                bos.write(bytesIn, 0, read);
            }

        } catch (final IOException ex) {
            // delete the file if something went wrong to prevent use of incomplete file
            final File file = new File(filePath);
            // A partly written file is removed. The wrapped IOException reaches the catch in
            // getAndSetApidoc, which logs it.
            if (file.isFile()) {
                file.delete();
            }
            throw new IOException(ex);
        }
    }

    /**
     * Register the web service in the service discovery
     */
    @Asynchronous
    public void registerWebServiceInServiceDiscovery() {
        LOGGER.debug("registerWebServiceInServiceDiscovery " + webServiceName);
        Map<String, String> properties = new HashMap<>();
        // The property is only added when documentation was found.
        if (getDocumentationAddress().isPresent()) {
            properties.put(WebServerConstants.DOCUMENTATION_ADDRESS, getDocumentationAddress().get());
        }

        // Register the service
        try {
            new Publish()
                    .add(getFullName(), "webservice", Optional.of(getBaseURL()), Optional.of(properties));
        } catch (final DiscoveryException e) {
            LOGGER.warn(MessageFormat.format(
                    WebServerMessageBundle.WEBSERVICE_REGISTER_SERVICE_FAILURE_WARN, getFullName(),
                    LoggingHelpers.throwableToString(e, true, null)));
        }
    }

    /**
     * Remove the web service from the service discovery
     */
    @Asynchronous
    public void removeWebServiceFromServiceDiscovery() {
        LOGGER.debug("removeWebServiceFromServiceDiscovery " + webServiceName);
        try {
            new Publish().remove(getFullName());
        } catch (final DiscoveryException e) {
            LOGGER.warn(MessageFormat.format(
                    WebServerMessageBundle.WEBSERVICE_REGISTERED_SERVICE_REMOVAL_FAILURE_WARN,
                    getFullName(), LoggingHelpers.throwableToString(e, true, null)));
        }
    }

    // Empty when no service has that name. ByName is unique, so there is at most one.
    public static Optional<WebService> getWebService(String webServiceName, LockMode lockMode) {
        KeyManager<WebService> keyManager = new KeyManager<>();
        KeyQuery<WebService> keyQuery = keyManager.createKeyQuery(WebService.class, "ByName");
        KeyFieldValueList keyFieldValueList = new KeyFieldValueList();
        keyFieldValueList.add("webServiceName", webServiceName);
        keyQuery.defineQuery(keyFieldValueList);
        return Optional.ofNullable(keyQuery.getSingleResult(lockMode));
    }

    @Override
    public String toString() {
        return "Webservice [name=" + webServiceName
                + ", deploy=" + deployed
                + ", engineName=" + engineName
                + ", fragmentType=" + fragmentType
                + ", authenticationRealm=" + authenticationRealm
                + ", baseURL=" + baseURL
                + ", documentationFileName=" + documentationFileName
                + ", classPath=" + classPath
                + "]";
    }

}
