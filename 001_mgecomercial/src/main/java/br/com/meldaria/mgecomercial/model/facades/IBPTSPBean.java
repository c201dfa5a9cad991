/*
 * Session bean service that loads one scheduled-task record and hands it to IBPTHelper.processar.
 * executarAgora reads SEQUENCIA and NUAGENDAMENTO from the objIBPT request element and looks up
 * the AgendamentoTarefa entity under a three-part key whose type part is fixed to "IBT". It then
 * passes that entity's value object to the helper. A JapeSession stays open for the whole call and
 * is closed in finally.
 */
package br.com.meldaria.mgecomercial.model.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.mgecomercial.model.facades.helpper.IBPTHelper;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;

import javax.ejb.SessionBean;

import org.jdom.Element;

public class IBPTSPBean extends BaseSPBean implements SessionBean
{
	public void executarAgora(ServiceContext ctx) throws MGEModelException
	{
		JapeSession.SessionHandle hnd = null;
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		try
		{
			hnd = JapeSession.open();
			Element objIBPT = XMLUtils.getRequiredChild(ctx.getRequestBody(),"objIBPT");
			BigDecimal sequencia = XMLUtils.getContentChildAsBigDecimal(objIBPT,"SEQUENCIA");
			BigDecimal nuAgendamento = XMLUtils.getContentChildAsBigDecimal(objIBPT,"NUAGENDAMENTO");
			// Key order is schedule number, the fixed type "IBT", then sequence, so this lookup
			// can only address records of that type.
			PersistentLocalEntity notaEntity = dwfFacade.findEntityByPrimaryKey("AgendamentoTarefa",new Object[] { nuAgendamento, "IBT", sequencia });
			DynamicVO agendamentoTarefaVO = (DynamicVO) notaEntity.getValueObject();
			IBPTHelper.processar(agendamentoTarefaVO);
		}
		catch (Exception e)
		{
			// Every checked or runtime exception from the steps above is converted by
			// MGEModelException.throwMe before the session is closed.
			MGEModelException.throwMe(e);
		}
		finally
		{
			JapeSession.close(hnd);
		}
	}
}
