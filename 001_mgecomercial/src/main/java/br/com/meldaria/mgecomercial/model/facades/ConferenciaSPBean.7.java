package br.com.meldaria.mgecomercial.model.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.util.ProcedureCaller;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.SPBeanUtils;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.Gson;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.Types;
import java.util.Map;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

public class ConferenciaSPBean implements SessionBean {

	private SessionContext context;

	public static class CodigoBarraComposto {
		private String codigoBarra;
		private String controle;
		public String getCodigoBarra() {
			return codigoBarra;
		}
		public void setCodigoBarra(String codigoBarra) {
			this.codigoBarra = codigoBarra;
		}
		public String getControle() {
			return controle;
		}
		public void setControle(String controle) {
			this.controle = controle;
		}			
	}


	/**
	 * Função utilizada para tratar o código de barras composto.
	 * 
	 * @param String codBarras
	 * @return CodigoBarraComposto
	 * @throws Exception
	 */
	private CodigoBarraComposto getCodigoBarraComposto(String codBarras) 
			throws Exception {
		JdbcWrapper jdbcWrapper = null;

		try {
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
			jdbcWrapper.openSession();

			String nomeProc = StringUtils.getEmptyAsNull(MGECoreParameter.getParameterAsString("mgecom.nome.procedure.para.tratar.codigo.barras.composto"));
			if (nomeProc == null) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00796", new Exception("Nenhuma procedure foi definida para processamento do código de barras. Verifique o parâmetro PROCCODBARCOMP."));
			}

			ProcedureCaller caller = new ProcedureCaller(nomeProc);
			// The execution ID is passed first, followed by CODBARRAS, and RETORNO is read back by
			// name after execution.
			caller.addInputParameter(caller.getExecutionID());			
			caller.addDBInputParameter("S", "CODBARRAS", codBarras);
			caller.addOutputParameter(Types.VARCHAR, "RETORNO");

			try {
				caller.execute(jdbcWrapper.getConnection());
			} catch (Exception e) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00797", new Exception("Erro na execução da procedure " + nomeProc + ".\n" + e.getMessage()));
			}

			String retorno = StringUtils.getEmptyAsNull(caller.resultAsString("RETORNO"));

			// A blank or missing RETORNO is not an error here; the caller receives null and must
			// handle it.
			if (retorno == null) {
				return null;
			}

			Map<String, String> campos = null;
			try {
				Gson gson = new Gson();
				// Parsing into Object.class makes Gson build a map for a JSON object, but a JSON
				// array or bare value would fail the cast or the later map calls and be reported
				// as an error.
				campos = (Map<String, String>) gson.fromJson(retorno, Object.class);
			} catch (Exception e) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00798", new Exception("Erro ao converter o retorno da procedure " + nomeProc + " em um JSON válido."));
			}

			// CODBARRA is required because it identifies the product; CONTROLE is optional.
			if (campos == null || campos.isEmpty() || StringUtils.getEmptyAsNull(campos.get("CODBARRA")) == null) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00799", new Exception("A procedure " + nomeProc + " não retornou informação do código de barras para identificação do produto."));
			}

			CodigoBarraComposto codComposto = new CodigoBarraComposto();
			// String.valueOf guards against Gson returning a non-string value such as a number; an
			// absent CONTROLE becomes the text "null", not a Java null, so getEmptyAsNull will not
			// clear it.
			codComposto.codigoBarra = StringUtils.getEmptyAsNull(String.valueOf(campos.get("CODBARRA")));
			codComposto.controle = StringUtils.getEmptyAsNull(String.valueOf(campos.get("CONTROLE")));

			return codComposto;
		} catch(Exception e){
			e.printStackTrace();
			// Every failure, including the specific COM_E00796 to COM_E00799 errors, is
			// re-registered under COM_E00795, so the caller sees this prefix followed by the inner
			// message.
			throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00795", new Exception("Falha no processamento do código de barras composto. " + e.getMessage()));
		} finally{
			// The session is closed on every path, including the early null return.
			JdbcWrapper.closeSession(jdbcWrapper);
		}
	}

	/**
	 * Função utilizada para tratar o código de barras composto que já 
	 * foi conferido.
	 * 
	 * @param String codBarras
	 * @param BigDecimal nuNota
	 * @throws Exception
	 */
	private void tratarCodigoBarraCompostoJaConferido(String codBarras, BigDecimal nuNota) 
			throws Exception {
		JdbcWrapper jdbcWrapper = null;

		try {
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
			jdbcWrapper.openSession();

			String nomeProc = StringUtils.getEmptyAsNull(MGECoreParameter.getParameterAsString("mgecom.nome.procedure.tratamento.codigo.composto"));
			if (nomeProc == null) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00801", new Exception("Nenhuma procedure foi definida para tratamento do código de barras já conferido. Verifique o parâmetro PROCTRATBARCOMP."));
			}

			ProcedureCaller caller = new ProcedureCaller(nomeProc);
			caller.addInputParameter(caller.getExecutionID());			
			caller.addDBInputParameter("S", "CODBARRAS", codBarras);
			caller.addDBInputParameter("I", "NUNOTA", nuNota);
			caller.addOutputParameter(Types.VARCHAR, "RETORNO");

			Map<String, String> campos = null;
			try {
				caller.execute(jdbcWrapper.getConnection());
			} catch (Exception e) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00802", new Exception("Erro na execução da procedure " + nomeProc + ".\n" + e.getMessage()));
			}

			try {
				Gson gson = new Gson();
				// Unlike getCodigoBarraComposto, an empty RETORNO is not turned into null first,
				// so it reaches the CODBARRA check and fails with COM_E00804 instead of returning
				// quietly.
				campos = (Map<String, String>) gson.fromJson(caller.resultAsString("RETORNO"), Object.class);
			} catch (Exception e) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00803", new Exception("Erro ao converter o retorno da procedure " + nomeProc + " em um JSON válido."));
			}

			if (campos == null || campos.isEmpty() || StringUtils.getEmptyAsNull(campos.get("CODBARRA")) == null) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00804", new Exception("A procedure " + nomeProc + " não retornou informação do código de barras para identificação do produto."));
			} 

			// A missing or null ERRO entry means no error
			String erro = campos.get("ERRO") == null ? null : StringUtils.getEmptyAsNull(String.valueOf(campos.get("ERRO")));
			// An error reported by the procedure becomes COM_E00764 and is then wrapped again as
			// COM_E00800 by the outer catch.
			if (erro != null) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00764", new Exception(erro));
			}
		} catch(Exception e){
			e.printStackTrace();
			throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00800", new Exception("Falha no tratamento do código de barras composto já conferido. " + e.getMessage()));
		} finally{
			JdbcWrapper.closeSession(jdbcWrapper);
		}
	}

	public void salvarItemConferido(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		try {
			hnd = JapeSession.open();

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();

			// The wrapper is passed in without being opened here; closing it in the finally block
			// covers any session the inner work opens.
			salvarItemConferidoInterno(ctx, dwfEntityFacade, jdbc);
		} catch (Exception e) {
			// Any failure rolls back the transaction of the bean context and is rethrown to the
			// caller.
			SPBeanUtils.throwExceptionRollingBack(e, context);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			// The JDBC session is closed before the Jape session that was opened around it.
			JapeSession.close(hnd);
		}
	}
}
