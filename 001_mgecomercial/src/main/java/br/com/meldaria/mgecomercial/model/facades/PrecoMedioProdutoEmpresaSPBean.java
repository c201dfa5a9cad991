/*
 * Reads a reference period from a JSON request and hands it to
 * PrecoMedioProdutoEmpresaDynaformHelper.geracaoDados. The start date dtIni is required. The end
 * date dtFim is optional, and whether given or derived it is passed through
 * TimeUtils.getMonthEndMax before validaData checks that it is not before the start. Errors from
 * reading, validation or the helper are rethrown as MGEModelException.
 */
package br.com.meldaria.mgecomercial.model.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.dynaform.PrecoMedioProdutoEmpresaDynaformHelper;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.TimeUtils;

import java.rmi.RemoteException;
import java.sql.Timestamp;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

public class PrecoMedioProdutoEmpresaSPBean implements SessionBean {

    public void geracaoDados(ServiceContext ctx) throws MGEModelException {
        try {
            PrecoMedioProdutoEmpresaDynaformHelper precoMedioProdutoEmpresaHelper = new PrecoMedioProdutoEmpresaDynaformHelper();

            Timestamp dataInicio = null, dataFim = null;

            // A missing JSON body leaves both dates null, so it fails the same way as a missing
            // dtIni, with COM_E00033.
            JsonObject requestBody = ctx.getJsonRequestBody();
            if (requestBody != null) {
                dataInicio = JsonUtils.getTimestamp(requestBody, "dtIni");
                dataFim = JsonUtils.getTimestamp(requestBody, "dtFim");
            }

            if(dataInicio == null)
                throw SKError.registry(TSLevel.ERROR, "COM_E00033", new Exception("Informe a data inicial."));

            // Without dtFim the end is derived from dataInicio, so a request with only dtIni ends
            // at the value getMonthEndMax gives for the start.
            if (dataFim == null) {
                dataFim = new Timestamp(TimeUtils.getMonthEndMax(dataInicio.getTime()));
            } else {
                dataFim = new Timestamp(TimeUtils.getMonthEndMax(dataFim.getTime()));
            }

            validaData(dataInicio, dataFim);

            precoMedioProdutoEmpresaHelper.geracaoDados(dataInicio, dataFim);
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        }
    }

    /**
     * Throws COM_E00034 when the end lies strictly before the start; equal instants pass.
     */
    private void validaData(Timestamp dataInicio, Timestamp dataFim) throws Exception{
        if(dataFim != null)
            if(dataFim.before(dataInicio))
                throw SKError.registry(TSLevel.ERROR, "COM_E00034", new Exception("Referência Final é menor que a Referência Inicial."));
    }

    public void ejbActivate() throws EJBException, RemoteException {
    }

    public void ejbPassivate() throws EJBException, RemoteException {
    }

    public void ejbRemove() throws EJBException, RemoteException {
    }

    public void setSessionContext(SessionContext arg0) throws EJBException, RemoteException {
    }
}
