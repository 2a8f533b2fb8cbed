package com.talrero.medicijnen.dal;

import com.talrero.medicijnen.model.Medicine;

import java.io.IOException;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Each public call sends its own blocking SOAP 1.1 request to the same endpoint. Transport and
 * parse errors are only printed, and the caller gets null or -1 instead of an exception.
 */
public class MedicineWS {

    private static final String SERVICE_URL = "http://www.medicinfo.nl/Externe%20Modules/C103_Geneesmiddelen/Geneesmiddelenbasic.asmx";

    private static final String SERVICE_NAMESPACE = "http://www.infosupport.com/Modules/Geneesmiddelen";

    private static final String GET_MEDICINE_SOAP_ACTION = "http://www.infosupport.com/Modules/Geneesmiddelen/GetMedicineDetailsById";
    private static final String GET_MEDICINES_SOAP_ACTION = "http://www.infosupport.com/Modules/Geneesmiddelen/GetMedicines";
    private static final String SEARCH_MEDICINE_SOAP_ACTION = "http://www.infosupport.com/Modules/Geneesmiddelen/GetMedicinesByCriterium";

    private static final String GET_MEDICINE_METHOD = "GetMedicineDetailsById";
    private static final String GET_MEDICINES_METHOD = "GetMedicines";
    private static final String SEARCH_MEDICINE_METHODE = "GetMedicinesByCriterium";


    public Object GetFullMedicineList() {
        return retrieveMedicines();
    }

    /**
     * Looks up the remote id by exact name, then fills the details into the same object and
     * returns it. When no match is found, the remote id becomes -1 and no other field changes.
     */
    public Medicine GetMedicineDetailsFromWs(Medicine myMed){
        myMed.setRemoteId(retrieveMedicineIdForName(myMed.getName()));
        // -1 is the not-found result of retrieveMedicineIdForName, so the details request is
        // skipped.
        if (myMed.getRemoteId() != -1) {
            retrieveMedicineDetailsFromService(myMed);
        }
        return myMed;
    }


    /**
     * Returns the raw response object. It returns null when the response is empty or when the call
     * or parsing fails.
     */
    private Object retrieveMedicines() {

        // new object with service
        SoapObject request = new SoapObject(SERVICE_NAMESPACE, GET_MEDICINES_METHOD);

        // enveloop for soap
        SoapSerializationEnvelope envelop = new SoapSerializationEnvelope(
                SoapEnvelope.VER11);

        // add an empty "test" property to the request
        request.addProperty("test", null);

        // transport channel --> this information is passed to the soap evenlope
        envelop.setOutputSoapObject(request);
        // With dotNet set, ksoap2 writes parameters in the namespaced form that .asmx services
        // expect.
        envelop.dotNet = true;

        HttpTransportSE transportChanel = new HttpTransportSE(SERVICE_URL);
        // Debug keeps the request and response dumps on the transport; nothing here reads them.
        transportChanel.debug = true;

        // send request, but handle any error
        try {
            transportChanel.call(GET_MEDICINES_SOAP_ACTION, envelop);

            // interpretate object
            SoapObject rawResponce = (SoapObject) envelop.getResponse();

            if (rawResponce == null)
                return null;

            return rawResponce;
        } catch (IOException e) {
            // transport exception
            e.printStackTrace();

        } catch (XmlPullParserException e) {
            // parsing soap response exception
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Copies nine text fields from the first child of the response into the medicine. On a caught
     * transport or parse error no field is set, because the setters run only after the call
     * succeeds.
     */
    private void retrieveMedicineDetailsFromService(Medicine myMed) {
        SoapObject request = new SoapObject(SERVICE_NAMESPACE, GET_MEDICINE_METHOD);

        // add the id to request
        request.addProperty("id", Integer.valueOf(myMed.getRemoteId()));

        // transport channel --> this information is passed to the envelope
        SoapSerializationEnvelope envelop = new SoapSerializationEnvelope(
                SoapEnvelope.VER11);
        envelop.setOutputSoapObject(request);
        envelop.dotNet = true;

        HttpTransportSE transportChanel = new HttpTransportSE(SERVICE_URL);
        transportChanel.debug = true;

        try {
            transportChanel.call(GET_MEDICINE_SOAP_ACTION, envelop);
            SoapObject rawResponce = (SoapObject) envelop.getResponse();

            // the first property holds the medicine details
            SoapObject MedicineResult = (SoapObject) rawResponce.getProperty(0);

            // Each element name of the details record feeds exactly one setter with its text; an
            // element missing from the record gives an empty text.
            myMed.setAttention(MedicineResult.getPropertySafelyAsString("Verboden"));
            myMed.setCombinedEffect(MedicineResult.getPropertySafelyAsString("Wisselwerking"));
            myMed.setDescription(MedicineResult.getPropertySafelyAsString("Intro"));
            myMed.setEffect(MedicineResult.getPropertySafelyAsString("Werking"));
            myMed.setForgotten(MedicineResult.getPropertySafelyAsString("Vergeten"));
            myMed.setIntake(MedicineResult.getPropertySafelyAsString("Gebruik"));
            myMed.setPregnancy(MedicineResult.getPropertySafelyAsString("Zwangerschap"));
            myMed.setSideEffect(MedicineResult.getPropertySafelyAsString("Bijwerking"));
            myMed.setStopping(MedicineResult.getPropertySafelyAsString("Stoppen"));
        } catch (IOException e) {
            e.printStackTrace();
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the id of the first search result whose name equals the given name exactly, case
     * included. It returns -1 when the list is empty, nothing matches, or the call fails.
     */
    private int retrieveMedicineIdForName(String name) {

        SoapObject request = new SoapObject(SERVICE_NAMESPACE, SEARCH_MEDICINE_METHODE);
        request.addProperty("searchCriterium", name);

        // transport channel --> this information is passed to the soap envelope
        SoapSerializationEnvelope envelop = new SoapSerializationEnvelope(
                SoapEnvelope.VER11);
        envelop.setOutputSoapObject(request);
        envelop.dotNet = true;

        HttpTransportSE transportChanel = new HttpTransportSE(SERVICE_URL);
        transportChanel.debug = true;

        // send request, but handle any error
        try {
            transportChanel.call(SEARCH_MEDICINE_SOAP_ACTION, envelop);

            // A search without results may answer with no list at all.
            if (!(envelop.getResponse() instanceof SoapObject))
                return -1;

            //go through list
            for (int i = 0; i < ((SoapObject) envelop.getResponse()).getPropertyCount(); i++) {
                SoapObject rawResponce = (SoapObject) ((SoapObject) envelop.getResponse()).getProperty(i);

                // In each result, property 0 is the id and property 1 the name. Example: for
                // results (12, "A") and (7, "B"), searching "B" returns 7.
                if(name.compareTo(rawResponce.getProperty(1).toString()) == 0){
                    return Integer.parseInt(rawResponce.getProperty(0).toString());
                }
            }

        } catch (IOException e) {
            // transport exception
            e.printStackTrace();

        } catch (XmlPullParserException e) {
            // parsing soap response exception
            e.printStackTrace();
        }
        return -1;
    }
}
