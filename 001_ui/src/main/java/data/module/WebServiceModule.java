package data.module;

import data.webservice.WebService;

import java.util.LinkedHashMap;
import java.util.Map;

import web.webservices.WebServiceUI;

/**
 * A module that calls an operation of a web service described by a WSDL document. Its
 * parameters are the operation's inputs and outputs.
 */
public class WebServiceModule extends Module {

    public WebServiceModule(ModuleGroup parentModule) {
        super(parentModule);
        this.wsdlLocation = "";
        this.selectedInterface = "";
        this.selectedOperation = "";
        this.outputPreferences = new LinkedHashMap<String, String>();
    }

    @Override
    public byte getType() {
        return TYPE_WEBSERVICE;
    }

    public String getWSDLLocation() {
        return wsdlLocation;
    }

    /**
     * Sets the WSDL document; the service is read from it when first asked for.
     */
    public void setWSDLLocation(String wsdlLocation) {
        this.wsdlLocation = wsdlLocation == null ? "" : wsdlLocation;
        this.webService = null;
    }

    /**
     * The service (a web.webservices.WebServiceUI), made from the WSDL location on first use.
     */
    public WebService getWebService() {
        if (webService == null && wsdlLocation.length() > 0) {
            webService = new WebServiceUI(wsdlLocation);
        }
        return webService;
    }

    public void setWebService(WebService webService) {
        this.webService = webService;
        if (webService instanceof WebServiceUI) {
            this.wsdlLocation = ((WebServiceUI) webService).getWsdlLocation();
        }
    }

    public String getSelectedInterface() {
        return selectedInterface;
    }

    public void setSelectedInterface(String selectedInterface) {
        this.selectedInterface = selectedInterface == null ? "" : selectedInterface;
    }

    public String getSelectedOperation() {
        return selectedOperation;
    }

    public void setSelectedOperation(String selectedOperation) {
        this.selectedOperation = selectedOperation == null ? "" : selectedOperation;
    }

    /**
     * For each output, where its result is written (output name to path); the map itself, so
     * callers fill it.
     */
    public Map<String, String> getOutputPreferencesMap() {
        return outputPreferences;
    }

    private String wsdlLocation;
    private WebService webService;
    private String selectedInterface;
    private String selectedOperation;
    private Map<String, String> outputPreferences;
}
