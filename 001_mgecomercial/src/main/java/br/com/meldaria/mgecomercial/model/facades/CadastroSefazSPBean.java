/*
 * Packs the stored return XML of selected SEFAZ registration queries into one in-memory zip and
 * publishes it through the HTTP session. exportarXML loads the "CadastroSefaz" record for each
 * requested partner/query-time pair and adds its XMLRET text as an entry named by buildXMLName. It
 * then stores the zip as a SessionFile under a generated key and returns that key in a "result"
 * element. An empty request list does nothing: no Jape session is opened and no result is added.
 */
package br.com.meldaria.mgecomercial.model.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.SessionFile;
import com.meldaria.util.UIDGenerator;
import com.meldaria.util.XMLUtils;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Element;

public class CadastroSefazSPBean implements SessionBean {

	private SessionContext context;
	/**
	 * Shared SimpleDateFormat is not thread-safe; every use synchronizes on it so calls
	 * overlapping across instances do not interleave.
	 */
	private static DateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
	
	public void exportarXML(ServiceContext ctx) throws Exception {
		
		// Only children named "cadastro" are read; other children of "cadastros" are ignored.
		Collection<Element> cadastros = XMLUtils.getRequiredChild(ctx.getRequestBody(), "cadastros").getChildren("cadastro");
		
		if(!cadastros.isEmpty()){
			
			JapeSession.SessionHandle hnd = null;
			
			try{
				hnd = JapeSession.open();
				EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
				
				ByteArrayOutputStream byteArrayOut = null;
				ZipOutputStream zipOut = null;
				
				try{
					
					byteArrayOut = new ByteArrayOutputStream();
					zipOut = new ZipOutputStream(byteArrayOut);
					
					for(Element cadastroElement : cadastros){
						BigDecimal codParc = XMLUtils.getAttributeAsBigDecimal(cadastroElement, "CODPARC");
						Timestamp dataHora = XMLUtils.getAttributeAsTimestamp(cadastroElement, "DHCONSULTA");
						
						// The key pair is (CODPARC, DHCONSULTA). Both attributes are read as
						// optional, so a missing one reaches the lookup as null.
						DynamicVO cadastroVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CadastroSefaz", new Object[]{codParc, dataHora});
						char[] xml = cadastroVO.asClob("XMLRET");
						
						// Records with no stored XML get no entry, so the zip can hold no entries
						// and still be published.
						if(xml != null && xml.length > 0){
							// Two requests for the same partner and time produce the same entry
							// name, which ZipOutputStream rejects with a ZipException.
							zipOut.putNextEntry(new ZipEntry(buildXMLName(codParc, dataHora)));
							zipOut.write(new String(xml).getBytes());
							zipOut.closeEntry();
						}
					}
				}finally{
					// Closing the zip stream writes its central directory. This must happen before
					// toByteArray below, or the bytes would not form a complete archive.
					if(zipOut != null) zipOut.close();
					if(byteArrayOut != null) byteArrayOut.close();
				}
				
				String uid = UIDGenerator.getNextID();
		        String zipFileName = String.format("cadastros_SEFAZ-%s.zip", new Object[] { uid });
        
		        // The same uid names both the file and the session key, giving
		        // "cadastros_SEFAZ-<uid>.zip" stored under "sefaz-<uid>".
		        String sessionKey = String.format("sefaz-%s", new Object[] { uid });
        
		        SessionFile sessionFile = SessionFile.createSessionFile(zipFileName, "application/zip", byteArrayOut.toByteArray());
        
		        ctx.getHttpRequest().getSession().setAttribute(sessionKey, sessionFile);
        
		        Element retElem = new Element("result");
        
		        retElem.setAttribute("key", sessionKey);
        
		        ctx.getBodyElement().addContent(retElem);
			} catch(Exception e){
				MGEModelException.throwMe(e);
			}finally{
				JapeSession.close(hnd);
			}
		}		
	}

	public void ejbActivate()
	  throws EJBException, RemoteException
	{
	}

	public void ejbPassivate()
	  throws EJBException, RemoteException
	{
	}

	public void ejbRemove()
	  throws EJBException, RemoteException
	{
	}

	public void setSessionContext(SessionContext ctx)
	  throws EJBException, RemoteException
	{
		this.context = ctx;
	}

	/**
	 * Builds "parc_<codParc>_<timestamp>.xml"; for codParc 15 the name is "parc_15_" followed by
	 * the 14 yyyyMMddHHmmss digits of dataHora.
	 */
	private String buildXMLName(BigDecimal codParc, Timestamp dataHora) {
	    StringBuffer nameBuff = new StringBuffer();

	    nameBuff.append("parc_").append(codParc).append("_");
	    synchronized (dateFormat) {
	        nameBuff.append(dateFormat.format(dataHora)).append(".xml");
	    }

	    return nameBuff.toString();
	}
}
