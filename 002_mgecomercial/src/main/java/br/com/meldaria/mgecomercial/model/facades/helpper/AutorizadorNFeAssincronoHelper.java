/*
 * Polls NF-e notes waiting for authorization, groups them by batch, and calls EnvioNotaSefazHelper
 * to fetch the authorization of each batch under one user's identity. buscarAutorizacaoNotas loads
 * first-attempt ("P") and retry ("R") lists in one short JDBC session and closes it first. It then
 * processes both under a single fresh ServiceContext, where each batch runs in its own session.
 * After each call, a batch's pending rows are updated or removed. A final step deletes rows whose
 * header status has left 'E'. The DANFE-printing flag read at construction is forwarded to every
 * authorization call.
 */
package br.com.meldaria.mgecomercial.model.facades.helpper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.core.JapeSession.SessionHandle;
import br.com.meldaria.jape.core.JapeSession.TXBlock;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.SPBeanUtils;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;

import org.jdom.Element;

public class AutorizadorNFeAssincronoHelper {
	
	/**
	 * Shared by all methods, including the anonymous TXBlock classes.
	 */
	private EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
	
	private Integer paramIntervaloParaBuscarAutorizacaoNFe;
	
	/**
	 * Passed unchanged to EnvioNotaSefazHelper for every batch. It is read once in the
	 * constructor.
	 */
	private boolean paramImprimeDannfeAoBuscarAutorizacaoNFe;

	public AutorizadorNFeAssincronoHelper() throws Exception {
		this.inicializarParametros();
	}
	
	private void inicializarParametros() throws Exception {
		this.paramIntervaloParaBuscarAutorizacaoNFe = MGECoreParameter.getParameterAsInt("mgecom.intervalo.busca.autorizacao.nfe");
		this.paramImprimeDannfeAoBuscarAutorizacaoNFe = MGECoreParameter.getParameterAsBoolean("mgecom.imprime.dannfe.buscar.autorizacao.nfe");
	}
	
	public void buscarAutorizacaoNotas() throws Exception {

		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		
		Map<BigDecimal, NotasParaAutorizar> mapNotasParaAutorizarPorLotePrimeiraVez;
		Map<BigDecimal, NotasParaAutorizar> mapNotasParaAutorizarPorLoteRetry;
		
		try {
			hnd = JapeSession.open();
			jdbc = this.dwfFacade.getJdbcWrapper();
			jdbc.openSession();
			
			// Both queries run in the same JDBC session, which the finally block closes before any
			// authorization request.
			mapNotasParaAutorizarPorLotePrimeiraVez = this.buscaNotasParaAutorizar(jdbc, "P");
			mapNotasParaAutorizarPorLoteRetry = this.buscaNotasParaAutorizar(jdbc, "R");
			
		} finally {
			JapeSession.close(hnd);
			JdbcWrapper.closeSession(jdbc);
			hnd = null;			
		}

		// The context is created only when there is work. It must be current because
		// buscarAutorizacaoNota reads it with ServiceContext.getCurrent().
		if (!mapNotasParaAutorizarPorLotePrimeiraVez.isEmpty() || !mapNotasParaAutorizarPorLoteRetry.isEmpty()) {
			ServiceContext sctx = null;
			
			try {
				
				sctx = new ServiceContext(null);
				sctx.makeCurrent(); 
				
				if (!mapNotasParaAutorizarPorLotePrimeiraVez.isEmpty()) {
					this.buscarAutorizacaoNota(mapNotasParaAutorizarPorLotePrimeiraVez);
				}
				if (!mapNotasParaAutorizarPorLoteRetry.isEmpty()) {
					this.buscarAutorizacaoNota(mapNotasParaAutorizarPorLoteRetry);
				}
				
			} finally {
				if (sctx != null) sctx.unregistry();
			}

		}
		
		// Runs even when no batch was found.
		this.removerNPAObsoletas();
	}
	
	//Retorna um map de notas organizadas por lotes.
	private Map<BigDecimal, NotasParaAutorizar> buscaNotasParaAutorizar(final JdbcWrapper jdbc, final String tipo) throws Exception {
		// Keyed by NULOTENFE. Unlike the query's TIPO filter, this method applies no time-based
		// skip.
		final Map<BigDecimal, NotasParaAutorizar> mapLotes = new HashMap<BigDecimal, NotasParaAutorizar>();

		NativeSql sqlNotas = null;

		try {
			sqlNotas = new NativeSql(jdbc);
			sqlNotas.loadSql(this.getClass(), "queBuscaNotasParaAutorizar.sql");
			sqlNotas.setNamedParameter("TIPO", tipo);

			final ResultSet rsetNotas = sqlNotas.executeQuery();

			while (rsetNotas.next()) {
				NotasParaAutorizar notasParaAutorizar = null;
				// The first row of a batch fixes codUsuario. Later rows lower it, so the batch
				// runs as the smallest CODUSU. For example, 12 then 7 gives 7.
				if (mapLotes.containsKey(rsetNotas.getBigDecimal("NULOTENFE"))) {
					notasParaAutorizar = mapLotes.get(rsetNotas.getBigDecimal("NULOTENFE"));
					if (notasParaAutorizar.codUsuario.compareTo(rsetNotas.getBigDecimal("CODUSU")) > 0) {
						notasParaAutorizar.codUsuario = rsetNotas.getBigDecimal("CODUSU");
					}
					notasParaAutorizar.notas.add(rsetNotas.getBigDecimal("NUNOTA"));
				} else {
					notasParaAutorizar = new NotasParaAutorizar();
					notasParaAutorizar.codUsuario = rsetNotas.getBigDecimal("CODUSU");
					notasParaAutorizar.notas.add(rsetNotas.getBigDecimal("NUNOTA"));
					mapLotes.put(rsetNotas.getBigDecimal("NULOTENFE"), notasParaAutorizar);
				}
				// Notes flagged 'S' also go to notasCompensar, which is always a subset of notas.
				if ("S".equals(rsetNotas.getString("COMPENSAR"))) {
					notasParaAutorizar.notasCompensar.add(rsetNotas.getBigDecimal("NUNOTA"));
				}
			}
		} finally {
			NativeSql.releaseResources(sqlNotas);
		}
		return mapLotes;
	}
	
	/**
	 * Each batch runs in its own session and try block. A failure is printed, and the remaining
	 * batches are still processed.
	 */
	private void buscarAutorizacaoNota(Map<BigDecimal, NotasParaAutorizar> mapNotasPorLote) {
		
		EnvioNotaSefazHelper helper = new EnvioNotaSefazHelper();
		
		for (Entry<BigDecimal, NotasParaAutorizar> map : mapNotasPorLote.entrySet()) {
			
			final NotasParaAutorizar notasParaAutorizar = map.getValue();
			SessionHandle hnd = null;

			try {
				
				hnd = JapeSession.open();
									
				ServiceContext sctx = ServiceContext.getCurrent();
				
				DynamicVO usuVO = (DynamicVO) this.dwfFacade.findEntityByPrimaryKeyAsVO("Usuario", notasParaAutorizar.codUsuario);
				
				// The user is the batch's lowest CODUSU. The last argument is the hash code of the
				// CODUSU text.
				AuthenticationInfo auth = new AuthenticationInfo(usuVO.asString("NOMEUSU"),usuVO.asBigDecimal("CODUSU"),usuVO.asBigDecimal("CODGRUPO"), new Integer(usuVO.asBigDecimal("CODUSU").toString().hashCode()));
				
				auth.makeCurrent();
				sctx.setAutentication(auth);
				
				//Para poder compensar
				Element requestBody = new Element("requestBody");
				Element notas = new Element("notas");
				Element notasCompensar = new Element("notasCompensar");
				for (BigDecimal nota : notasParaAutorizar.notasCompensar) {
					Element notaTemp = new Element("nota");
					notaTemp.setAttribute("nuNota", nota.toString());
					notasCompensar.addContent(notaTemp);
				}
				notas.setContent(notasCompensar);
				requestBody.setContent(notas);
				// The body has the shape requestBody > notas > notasCompensar > nota[nuNota],
				// holding only the notes flagged to compensate.
				sctx.setRequestBody(requestBody);

				SPBeanUtils.setupContext(sctx);

				//Informa que é de processo assincrono
				JapeSession.putProperty("br.com.meldaria.mgecom.autorizador.nfe.assincrono", true);
				// The session property is set just before this call, so the call runs with the
				// asynchronous flag in place.
				helper.buscarAutorizacaoNotas(notasParaAutorizar.notas, this.paramImprimeDannfeAoBuscarAutorizacaoNFe);

				// In one transaction, a note whose STATUSNFE is still 'E' gets QTDENVIO + 1 and
				// DHULTTENTA set to now. Any other status removes its pending row.
				hnd.execWithTX(new TXBlock() {
					public void doWithTx() throws Exception {
						for (BigDecimal nuNota : notasParaAutorizar.notas) {
							PersistentLocalEntity notaPendenteAutorizacaoEntity = AutorizadorNFeAssincronoHelper.this.dwfFacade.findEntityByPrimaryKey("NotaPendenteAutorizacao", new Object[] { nuNota });
							DynamicVO cabVO = (DynamicVO) AutorizadorNFeAssincronoHelper.this.dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { nuNota });

							if ("E".equals(cabVO.asString("STATUSNFE"))) {
								DynamicVO notaPendenteAutorizacaoVO = (DynamicVO) notaPendenteAutorizacaoEntity.getValueObject();
								notaPendenteAutorizacaoVO.setProperty("QTDENVIO",notaPendenteAutorizacaoVO.asBigDecimal("QTDENVIO").add(BigDecimal.ONE));
								notaPendenteAutorizacaoVO.setProperty("DHULTTENTA", TimeUtils.getNow());
								notaPendenteAutorizacaoEntity.setValueObject((EntityVO) notaPendenteAutorizacaoVO);
							} else {
								notaPendenteAutorizacaoEntity.remove();
							}
						}
					}					
				});				
			} catch (Exception ignored) {
				ignored.printStackTrace();
			} finally {
				JapeSession.close(hnd);
			}

		}
	}

	private void removerNPAObsoletas() throws Exception {
		SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();

			hnd.execWithTX(new TXBlock() {
				@Override
				public void doWithTx() throws Exception {
					// Removes only pending rows whose header STATUSNFE is non-null and not 'E'.
					// Errors are printed rather than thrown, despite the throws clause.
					FinderWrapper finderForRemove = new FinderWrapper("NotaPendenteAutorizacao","EXISTS (SELECT 1 FROM TGFCAB C WHERE C.NUNOTA = this.NUNOTA AND STATUSNFE <> 'E' AND STATUSNFE IS NOT NULL) ");
					dwfFacade.removeByCriteria(finderForRemove);
				}
			});
		} catch (Exception ignored) {
			ignored.printStackTrace();
		} finally {
			JapeSession.close(hnd);
		}
	}

}
