/*
 * Registers a batch of load orders under one new integration number by writing a header row and
 * calling a stored procedure per order. transmitirCargas first validates every order in the
 * request through validarSequenciaCarga, then takes the next integration number, creates the
 * CarrusIntegracao header in state 5, calls INTEGRA_CARRUS once per child element with that
 * number, and finally sets the header to state 1 with the generation date and time. Any failure
 * marks the container transaction rollback-only, so the header and the procedure work are
 * discarded together.
 */
package br.com.meldaria.mgecomercial.model.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Iterator;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Element;

public class ExportacaoCarrusEntregaSPBean implements SessionBean {
	/**
	 * Stored by setSessionContext; it must be set before throwExceptionRollingBack runs.
	 */
	private SessionContext context;

	public void transmitirCargas(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();

			// Each child of the param element is one order carrying codEmp, ordemCarga and nunota
			// attributes; the same children are walked twice, once to validate and once to call
			// the procedure.
			Element ordensCarga = XMLUtils.getRequiredChild(ctx.getRequestBody(), "param");
			BigDecimal nuSequenciaIntegracao = BigDecimal.ZERO;

			// Validation runs before anything is written, so a bad order or a missing barcode
			// stops the export with no header created.
			validarSequenciaCarga(ordensCarga, jdbc);

			// OBTÉM UM NÚMERO ÚNICO PARA GRAVAR NO CABEÇALHO
			NativeSql sql = new NativeSql(jdbc);
			sql.appendSql(" SELECT ");
			// The next number is the current maximum plus one; e.g. a maximum of 41 yields 42.
			sql.appendSql(" nullValue(MAX(nusequenciaIntegracao),0)+1 AS nuSequenciaIntegracao");
			sql.appendSql(" FROM TBINTINTEGRACAO");
			ResultSet rs = sql.executeQuery();

			if (rs.next()) {
				nuSequenciaIntegracao = rs.getBigDecimal("nuSequenciaIntegracao");
			}

			// CRIA O CABEÇALHO DA INTEGRAÇÃO COM O ESTADO 5
			if (nuSequenciaIntegracao.intValue() > 0) {
				DynamicVO integracaoVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("CarrusIntegracao");
				integracaoVO.setProperty("NUSEQUENCIAINTEGRACAO", nuSequenciaIntegracao);
				integracaoVO.setProperty("FLESTADOINTEGRACAO", "5");
				dwfEntityFacade.createEntity("CarrusIntegracao", (EntityVO) integracaoVO);
			}

			// CHAMA A PROCEDURE INTEGRA_CARRUS PARA CADA ORDEM DE CARGA
			Iterator<Element> ite = ordensCarga.getChildren().iterator();
			while (ite.hasNext()) {
				Element ordemCarga = (Element) ite.next();
				// One call per order, all sharing nuSequenciaIntegracao so the procedure rows
				// belong to this header; parameters are bound by name.
				CallableStatement cstmt = jdbc.getConnection().prepareCall("{call INTEGRA_CARRUS(?,?,?,?)}");
				cstmt.setBigDecimal("P_INTEGRA", nuSequenciaIntegracao);
				cstmt.setBigDecimal("P_CODEMP", XMLUtils.getAttributeAsBigDecimal(ordemCarga, "codEmp"));
				cstmt.setBigDecimal("P_ORDEMCARGA", XMLUtils.getAttributeAsBigDecimal(ordemCarga, "ordemCarga"));
				cstmt.setBigDecimal("P_NUNOTA", XMLUtils.getAttributeAsBigDecimal(ordemCarga, "nunota"));
				cstmt.execute();
			}

			// HRGERACAO is stored as an HH:mm:ss string, e.g. 14:05:09, alongside the DTGERACAO
			// timestamp.
			SimpleDateFormat horasFormat = new SimpleDateFormat("HH:mm:ss");
			Timestamp dataHoraAtual = new Timestamp(System.currentTimeMillis());
			String horaGeracao = horasFormat.format(new Timestamp(System.currentTimeMillis()));

			// ALTERA O ESTADO DO CABEÇALHO PARA 1 E GRAVA DATA E HORA DE GERAÇÃO
			PersistentLocalEntity integracaoEntity = dwfEntityFacade.findEntityByPrimaryKey("CarrusIntegracao",
					new Object[] { nuSequenciaIntegracao });
			// The header is re-read by primary key and updated through its entity, moving state 5
			// to 1 only after every procedure call has returned.
			DynamicVO integracaoVO = (DynamicVO) integracaoEntity.getValueObject();
			integracaoVO.setProperty("FLESTADOINTEGRACAO", "1");
			integracaoVO.setProperty("DTGERACAO", dataHoraAtual);
			integracaoVO.setProperty("HRGERACAO", horaGeracao);
			integracaoEntity.setValueObject((EntityVO) integracaoVO);
		} catch (Exception e) {
			throwExceptionRollingBack(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Checks every order: ordemCarga must be present and non-zero, and each row of the barcode
	 * query for that note and company must have a non-blank CDBARRAS; the first violation throws,
	 * so later orders are not checked.
	 */
	private void validarSequenciaCarga(Element ordensCarga, JdbcWrapper jdbc) throws Exception {
		Iterator<Element> ite = ordensCarga.getChildren().iterator();
		while (ite.hasNext()) {
			Element ordemCarga = (Element) ite.next();
			BigDecimal seqCarga = XMLUtils.getAttributeAsBigDecimal(ordemCarga, "ordemCarga");
			BigDecimal nunota = XMLUtils.getAttributeAsBigDecimal(ordemCarga, "nunota");
			BigDecimal codEmp = XMLUtils.getAttributeAsBigDecimal(ordemCarga, "codEmp");

			// E.g. ordemCarga="0", or a null value for it, raises COM_E00648 naming the nunota.
			if (seqCarga == null || seqCarga.intValue() == 0) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00648",
						new Exception("A nota de nro único " + nunota + " não possui uma sequência de carga."));
			}

			// VALIDAÇÃO DE CÓDIGO DE BARRAS
			NativeSql sql = new NativeSql(jdbc);
			sql.loadSql(getClass(), "ExportacaoCarrusEntregaSPBean_queValCodBarras.sql");
			sql.setNamedParameter("NUNOTA", nunota);
			sql.setNamedParameter("CODEMP", codEmp);
			ResultSet rs = sql.executeQuery();

			while (rs.next()) {
				if (StringUtils.getEmptyAsNull(rs.getString("CDBARRAS")) == null) {
					String descrProd = StringUtils.getNullAsEmpty(rs.getString("DESCRPROD"));
					descrProd = descrProd.replace("<", "&lt;"); // NÃO É ACEITO
																// NO XML
					descrProd = descrProd.replace(">", "&gt;"); // NÃO É ACEITO
																// NO XML
					throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00649", new Exception("O produto "
							+ rs.getBigDecimal("CODPROD") + " - " + descrProd + " da nota de nro único " + nunota
							+ " não possui código de barras."));
				}
			}
		}
	}

	public void ejbCreate() throws CreateException {
	}

	public void ejbPassivate() throws EJBException, RemoteException {
	}

	public void ejbRemove() throws EJBException, RemoteException {
	}

	public void ejbActivate() throws EJBException, RemoteException {
	}

	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
		this.context = ctx;
	}

	/**
	 * The context must already be set by setSessionContext; setRollbackOnly is called first, and
	 * the exception is then rethrown as MGEModelException.
	 */
	private void throwExceptionRollingBack(Throwable e) throws MGEModelException {
		this.context.setRollbackOnly();
		MGEModelException.throwMe(e);
	}
}
