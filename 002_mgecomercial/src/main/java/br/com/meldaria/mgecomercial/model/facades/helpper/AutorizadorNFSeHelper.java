/*
 * Polls NFSe notes waiting for authorization, groups them by batch, and asks NFSeHelpper to fetch
 * the authorization of each batch under one user's identity. buscarAutorizacao reads first-attempt
 * ("P") and retry ("R") lists in one short JDBC session and closes it before any remote call. It
 * then processes both maps under a single fresh ServiceContext. Last, it deletes pending rows
 * whose header status has left 'E'. The facade and the retry interval are loaded once per instance
 * and shared by every method.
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
import br.com.meldaria.modelcore.comercial.nfse.NFSeHelpper;
import br.com.meldaria.modelcore.util.CentralNotasUtil;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.SPBeanUtils;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;

import org.jdom.Element;

public class AutorizadorNFSeHelper {

	/**
	 * Shared by all methods, including the anonymous TXBlock classes, which reach it through the
	 * outer instance.
	 */
	private EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
	
	/**
	 * Minimum minutes between tries of the same note. It is read once in the constructor, so a
	 * changed parameter only applies to a new instance.
	 */
	private Integer paramIntervaloParaBuscarAutorizacaoNFe;
	
	public AutorizadorNFSeHelper() throws Exception {
		this.inicializarParametros();
	}
	
	private void inicializarParametros() throws Exception {
		this.paramIntervaloParaBuscarAutorizacaoNFe = MGECoreParameter.getParameterAsInt("mgecom.intervalo.busca.autorizacao.nfse");
	}
	
	public void buscarAutorizacao() throws Exception {

		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		
		Map<BigDecimal, NotasParaAutorizar> mapNotasParaAutorizarPorLotePrimeiraVez;
		Map<BigDecimal, NotasParaAutorizar> mapNotasParaAutorizarPorLoteRetry;
		
		try {
			hnd = JapeSession.open();
			jdbc = this.dwfFacade.getJdbcWrapper();
			jdbc.openSession();
			
			// Both lists are read inside the same JDBC session, which the finally block closes
			// before any authorization call runs.
			mapNotasParaAutorizarPorLotePrimeiraVez = this.getNotasPendenteAutorizacao(jdbc, "P");
			mapNotasParaAutorizarPorLoteRetry = this.getNotasPendenteAutorizacao(jdbc, "R");
			
		} finally {
			JapeSession.close(hnd);
			JdbcWrapper.closeSession(jdbc);
			hnd = null;			
		}

		// The ServiceContext is only built when at least one batch exists. buscarAutorizacaoNota
		// obtains it through ServiceContext.getCurrent(), so makeCurrent must come first.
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
		
		// Runs even when no batch was processed, so stale pending rows are still cleaned up.
		this.removerNPAObsoletas();
	}

	private void removerNPAObsoletas() {
		SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();

			hnd.execWithTX(new TXBlock() {
				@Override
				public void doWithTx() throws Exception {
					// Deletes only pending rows whose header has a non-null STATUSNFSE other than
					// 'E'. Rows with a null or 'E' status stay for the next poll. A failure is
					// printed and not propagated.
					FinderWrapper finderForRemove = new FinderWrapper("NotaPendenteAutorizacao","EXISTS (SELECT 1 FROM TGFCAB C WHERE C.NUNOTA = this.NUNOTA AND STATUSNFSE <> 'E' AND STATUSNFSE IS NOT NULL) ");
					dwfFacade.removeByCriteria(finderForRemove);
				}
			});
		} catch (Exception ignored) {
			ignored.printStackTrace();
		} finally {
			JapeSession.close(hnd);
		}		
	}

	/**
	 * Each batch gets its own JapeSession and try block. An exception in one batch is printed and
	 * the loop moves on to the next batch.
	 */
	private void buscarAutorizacaoNota(Map<BigDecimal, NotasParaAutorizar> mapNotasPorLote) {
		
		NFSeHelpper nfSeHelpper = new NFSeHelpper();
		
		// Starting at 0 means the first call in this loop never waits.
		long ultConsulta = 0;
		String sessaoNota = null;
		
		for (Entry<BigDecimal, NotasParaAutorizar> map : mapNotasPorLote.entrySet()) {
			
			final NotasParaAutorizar notasParaAutorizar = map.getValue();
			SessionHandle hnd = null;

			try {
				
				hnd = JapeSession.open();
									
				ServiceContext sctx = ServiceContext.getCurrent();
				
				// codUsuario is the lowest CODUSU found among the batch's rows.
				DynamicVO usuVO = (DynamicVO) this.dwfFacade.findEntityByPrimaryKeyAsVO("Usuario", notasParaAutorizar.codUsuario);
				
				// The last argument is the hash code of the CODUSU text, not the code itself.
				AuthenticationInfo auth = new AuthenticationInfo(usuVO.asString("NOMEUSU"),usuVO.asBigDecimal("CODUSU"),usuVO.asBigDecimal("CODGRUPO"), new Integer(usuVO.asBigDecimal("CODUSU").toString().hashCode()));
				
				auth.makeCurrent();
				sctx.setAutentication(auth);
				
				//Para poder compensar
				Element requestBody = new Element("requestBody");
				Element notas = new Element("notas");
				Element notasCompensar = new Element("notasCompensar");
				// The returned session id is released in the finally block through
				// CentralNotasUtil.finalizaSessao.
				sessaoNota = CentralNotasUtil.registrarSessaoNotas(notasParaAutorizar.notasCompensar);
				for (BigDecimal nota : notasParaAutorizar.notasCompensar) {
					Element notaElem = new Element("nota");
					notaElem.setAttribute("nuNota", nota.toString());
					notasCompensar.addContent(notaElem);
				}
				notas.setContent(notasCompensar);
				requestBody.setContent(notas);
				// The body has the shape requestBody > notas > notasCompensar > nota[nuNota]. It
				// lists only the batch's notes flagged to compensate and is empty when there are
				// none.
				sctx.setRequestBody(requestBody);

				SPBeanUtils.setupContext(sctx);

				// Keeps at least 500 ms between consecutive calls. For example, if the last call
				// started at 1000 and now is 1200, the thread sleeps 300 ms.
				long now = System.currentTimeMillis();
				if ((now - ultConsulta) < 500) {
					Thread.sleep(500 - (now - ultConsulta));
				}
				ultConsulta = System.currentTimeMillis();
				
				nfSeHelpper.buscaAutorizacaoNotas(notasParaAutorizar.notas);

				// Runs after the call, in one transaction. A note whose STATUSNFSE is still 'E'
				// gets QTDENVIO + 1 and DHULTTENTA set to now. Every other pending row is removed.
				hnd.execWithTX(new TXBlock() {
					public void doWithTx() throws Exception {
						for (BigDecimal nuNota : notasParaAutorizar.notas) {
							PersistentLocalEntity notaPendenteAutorizacaoEntity = AutorizadorNFSeHelper.this.dwfFacade.findEntityByPrimaryKey("NotaPendenteAutorizacao", new Object[] { nuNota });
							DynamicVO cabVO = (DynamicVO) AutorizadorNFSeHelper.this.dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { nuNota });

							if ("E".equals(cabVO.asString("STATUSNFSE"))) {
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
				CentralNotasUtil.finalizaSessao(sessaoNota);
			}
		}
	}
	
	//Retorna um map de notas organizadas por lotes.
	public Map<BigDecimal, NotasParaAutorizar> getNotasPendenteAutorizacao(final JdbcWrapper jdbc, final String tipo) throws Exception {
		// Keyed by NULOTENFE, so each map entry is one batch.
		final Map<BigDecimal, NotasParaAutorizar> mapLotes = new HashMap<BigDecimal, NotasParaAutorizar>();
		
		NativeSql sqlNotas = null;

		try {
			sqlNotas = new NativeSql(jdbc);
			sqlNotas.loadSql(this.getClass(), "queBuscaNfsePendenteAutorizacao.sql");
			sqlNotas.setNamedParameter("TIPO", tipo);
			
			final ResultSet rsetNotas = sqlNotas.executeQuery();
			final Timestamp now = TimeUtils.getNow();
			
			while (rsetNotas.next()) {

				// A null DHULTTENTA means no prior try, so that row is never skipped by the
				// interval check.
				final Timestamp dhUltTenta = rsetNotas.getTimestamp("DHULTTENTA");
				
				//Se a ultima tentativa foi a menos que o intervalo, desconsidera. Será tentado depois
				if ((dhUltTenta != null) && TimeUtils.getDifferenceInMinutes(now, dhUltTenta, true) < this.paramIntervaloParaBuscarAutorizacaoNFe) continue;
				
				NotasParaAutorizar notasParaAutorizar = null;
				// The first row of a batch sets codUsuario. Later rows replace it only when
				// smaller. For example, rows with CODUSU 12 then 7 leave 7.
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
				// A note flagged 'S' is kept in both lists, so notasCompensar is always a subset
				// of notas.
				if ("S".equals(rsetNotas.getString("COMPENSAR"))) {
					notasParaAutorizar.notasCompensar.add(rsetNotas.getBigDecimal("NUNOTA"));
				} 
			}
		} finally {
			// Releases the statement even on failure. The caller's JDBC session stays open and is
			// closed by the caller.
			NativeSql.releaseResources(sqlNotas);
		}
		return mapLotes;
	}
}
