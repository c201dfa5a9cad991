/*
 * Serves the freight settlement screens: two queries list load orders or pautado notes that are
 * either still open or already tied to a given nuAcerto, acertar creates a settlement and
 * desfazerAcerto reverses one. Each of the four service methods opens a JapeSession and a JDBC
 * session, closes them in finally, and on any exception marks the container transaction for
 * rollback before rethrowing. Creating a settlement runs through AcertoFreteOCHelper, which
 * validates totals and dates, generates despesa and receita Financeiro rows, links them and their
 * notes to the settlement through AcertoFrete (TGFFRE) rows, then offsets receitas against
 * despesas by settling and splitting Financeiro rows. Undoing walks those links back: it reverses
 * settled rows, merges split copies into their origins and deletes the link rows.
 */
package br.com.meldaria.mgecomercial.model.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.jape.vo.ValueObjectManager;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.helper.CaixaHelper;
import br.com.meldaria.modelcore.util.CRUDUtils;
import br.com.meldaria.modelcore.util.DatasetUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.SQLUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.ejb.EJBException;
import javax.ejb.FinderException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

public class PagamentoFreteOCSPBean implements SessionBean {
	/**
	 * SimpleDateFormat is not thread-safe and this instance is shared by every call, so
	 * validarEntradas clones it before each format instead of using it directly.
	 */
	private static final DateFormat ddMMyyyyFormat = new SimpleDateFormat("dd/MM/yyyy");

	/**
	 * The container lifecycle callbacks have nothing to do because the bean holds no resources
	 * between calls; sessions are opened and closed inside each service method.
	 */
	@Override
	public void ejbActivate() throws EJBException, RemoteException {
	}

	@Override
	public void ejbPassivate() throws EJBException, RemoteException {
	}

	@Override
	public void ejbRemove() throws EJBException, RemoteException {
	}

	/**
	 * Set by the container and read only by throwExceptionRollingBack; it must be present before
	 * any service method fails.
	 */
	private SessionContext sessionContext;

	@Override
	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
		this.sessionContext = ctx;
	}

    /**
     * Marking the transaction rollback-only before rethrowing keeps entity changes made earlier in
     * the same call (created Financeiro rows, deleted TGFFRE rows) from being committed when a
     * later step fails.
     */
    private void throwExceptionRollingBack(Throwable e) throws MGEModelException {
        this.sessionContext.setRollbackOnly();
        MGEModelException.throwMe(e);
    }
    
	/**
	 * Builds the load-order list: the SQL file is loaded, resolveFilter appends the optional
	 * filters, then one of two EXISTS clauses, a GROUP BY and an ORDER BY are appended, and the
	 * result set is turned into the dataset response on ctx.
	 */
	public void getFretesPorOC(ServiceContext ctx) throws MGEModelException {
	    
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		try {
			// The JapeSession is opened before the JDBC session and the finally block closes them
			// in reverse order; both handles start as null so the finally block can run even if
			// opening fails.
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

			jdbc = dwfFacade.getJdbcWrapper();
	        jdbc.openSession();
	        
	        JsonObject requestBody = ctx.getJsonRequestBody();
	        // An empty nuAcerto selects the open loads; a value selects the loads already linked
	        // to that settlement.
	        BigDecimal nuAcerto = JsonUtils.getBigDecimal(requestBody, "nuAcerto");
	        JsonObject request = (JsonObject)JsonUtils.getJsonElement(requestBody, "loadRecordsRequest");
	        
	        // The loadRecordsRequest carries the grid's criteria, passed to resolveFilter, and is
	        // handed back to DatasetUtils to shape the response.
	        DatasetUtils.LoadRecordsRequest loadRecordsRequest = (DatasetUtils.LoadRecordsRequest)DatasetUtils.Request.fromJson(DatasetUtils.LoadRecordsRequest.class, request);
	        NativeSql queFretesPorOC = null;
	        ResultSet rsFretesPorOC = null;

			try {
			    
                queFretesPorOC = new NativeSql(jdbc, PagamentoFreteOCSPBean.class, "sql/queFretesPorOC.sql");
				// resolveFilter must run before the clauses below, because it appends WHERE
				// conditions and positional parameters; the parameters are bound in the order they
				// are added, so this order must match the order of the ? marks in the text.
				resolveFilter(dwfFacade, queFretesPorOC, requestBody, loadRecordsRequest);

                // With a nuAcerto, only notes that have a TGFFRE row of that settlement whose
                // TIPACERTO is null or 'F' are kept; the parameter is added right after its ? so
                // it lands in the correct position.
                if (!BigDecimalUtil.isEmpty(nuAcerto)) {
                    queFretesPorOC.appendSql(" AND EXISTS(SELECT FRE.NUNOTA FROM TGFFRE FRE WHERE FRE.NUACERTO = ? AND FRE.NUNOTA = CAB.NUNOTA AND (FRE.TIPACERTO IS NULL OR FRE.TIPACERTO = 'F'))");
                    queFretesPorOC.addParameter(nuAcerto);
                    // The GROUP BY collapses the note rows into one row per load order, company,
                    // transporter and vehicle, and it has to come after every WHERE condition
                    // because nothing more is appended to the WHERE after it.
                    queFretesPorOC.appendSql(" GROUP BY ORD.CODEMP, EMP.RAZAOSOCIAL, ORD.ORDEMCARGA, ORD.DTINIC, ORD.CODPARCTRANSP, PAR.NOMEPARC, PAR.CODPARCMATRIZ, ORD.CODVEICULO, VEI.PLACA, CAST(RTRIM(CAST(ORD.ROTEIRO AS VARCHAR(250))) AS VARCHAR(250))");
                    queFretesPorOC.appendSql(" ORDER BY ORD.CODVEICULO");
                }
                else {
                    // Without a nuAcerto, a note is excluded as soon as any TGFFRE row of type
                    // null or 'F' references it, whatever the settlement, so only loads not yet
                    // settled are listed.
                    queFretesPorOC.appendSql(" AND NOT EXISTS( SELECT FRE.NUNOTA FROM TGFFRE FRE WHERE FRE.NUNOTA = CAB.NUNOTA AND (FRE.TIPACERTO IS NULL OR FRE.TIPACERTO = 'F'))");
                    queFretesPorOC.appendSql(" GROUP BY ORD.CODEMP, EMP.RAZAOSOCIAL, ORD.ORDEMCARGA, ORD.DTINIC, ORD.CODPARCTRANSP, PAR.NOMEPARC, PAR.CODPARCMATRIZ, ORD.CODVEICULO, VEI.PLACA, CAST(ORD.ROTEIRO AS VARCHAR(250))"); 
                    queFretesPorOC.appendSql(" ORDER BY ORD.CODVEICULO");
                }
				
				rsFretesPorOC = queFretesPorOC.executeQuery();

				DatasetUtils.buildRefreshResponseFromResultSet(ctx, loadRecordsRequest, rsFretesPorOC);
			} finally {
                JdbcUtils.closeResultSet(rsFretesPorOC);
                NativeSql.releaseResources(queFretesPorOC);
			}
		} catch (Exception e) {
			throwExceptionRollingBack(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

    /**
     * Lists pautado notes with the same filters as getFretesPorOC, but from
     * sql/queFretesPautados.sql and without grouping, so each row is a note.
     */
    public void getFretesPautados(ServiceContext ctx) throws MGEModelException {
        
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;

        try {
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

            jdbc = dwfFacade.getJdbcWrapper();
            jdbc.openSession();
            
            JsonObject requestBody = ctx.getJsonRequestBody();
            BigDecimal nuAcerto = JsonUtils.getBigDecimal(requestBody, "nuAcerto");
            JsonObject request = (JsonObject)JsonUtils.getJsonElement(requestBody, "loadRecordsRequest");
            DatasetUtils.LoadRecordsRequest loadRecordsRequest = (DatasetUtils.LoadRecordsRequest)DatasetUtils.Request.fromJson(DatasetUtils.LoadRecordsRequest.class, request);
            NativeSql queFretesPautados = null;
            ResultSet rsFretesPautados = null;

            try {
                queFretesPautados = new NativeSql(jdbc, PagamentoFreteOCSPBean.class, "sql/queFretesPautados.sql");
                resolveFilter(dwfFacade, queFretesPautados, requestBody, loadRecordsRequest);

                // resolveFilter writes its conditions against the ORD alias and the DTINIC column,
                // and these replacements move them onto CAB and DTNEG across the whole buffer,
                // including text loaded from the file. For example " AND ORD.DTINIC >= onlydate(?)
                // " becomes " AND CAB.DTNEG >= onlydate(?) ", while PAR.CODPARCMATRIZ is left as
                // it is.
                StringUtils.replaceString("ORD.", "CAB.", queFretesPautados.getSqlBuf());
                StringUtils.replaceString(".DTINIC", ".DTNEG", queFretesPautados.getSqlBuf());

                // The clauses appended from here already use CAB, so they are added after the
                // replacement and are not affected by it.
                if (!BigDecimalUtil.isEmpty(nuAcerto)) {
                    queFretesPautados.appendSql(" AND EXISTS(SELECT FRE.NUNOTA FROM TGFFRE FRE WHERE FRE.NUACERTO = ? AND FRE.NUNOTA = CAB.NUNOTA AND (FRE.TIPACERTO IS NULL OR FRE.TIPACERTO = 'F'))");
                    queFretesPautados.addParameter(nuAcerto);
                    // Settled notes are ordered by vehicle and open notes by note number; no GROUP
                    // BY is needed because each row is one CAB note.
                    queFretesPautados.appendSql(" ORDER BY CAB.CODVEICULO");
                }
                else {
                    queFretesPautados.appendSql(" AND NOT EXISTS( SELECT FRE.NUNOTA FROM TGFFRE FRE WHERE FRE.NUNOTA = CAB.NUNOTA AND (FRE.TIPACERTO IS NULL OR FRE.TIPACERTO = 'F'))");
                    queFretesPautados.appendSql(" ORDER BY CAB.NUMNOTA");
                }

                rsFretesPautados = queFretesPautados.executeQuery();
                DatasetUtils.buildRefreshResponseFromResultSet(ctx, loadRecordsRequest, rsFretesPautados);
            } finally {
                JdbcUtils.closeResultSet(rsFretesPautados);
                NativeSql.releaseResources(queFretesPautados);
            }
        } catch (Exception e) {
            throwExceptionRollingBack(e);
        } finally {
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }
    }

	/**
	 * Reverses settlement nuAcerto in four steps: collect the NUFINs of the abastecimento TOP,
	 * reverse and delete the despesa Financeiro rows, merge each split receita back into its
	 * origin, remove the remaining TGFFRE rows, and, when the parameter is on, run delAbastec for
	 * the collected NUFINs.
	 */
	public void desfazerAcerto(ServiceContext ctx) throws MGEModelException {
        
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		try {
			hnd = JapeSession.open();

			EntityFacade dwfEntity = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntity.getJdbcWrapper();
			jdbc.openSession();

			// The logged user is recorded on the caixa movement that estornar writes for each
			// reversed row.
			BigDecimal codUsuLogado = ((AuthenticationInfo)ctx.getAutentication()).getUserID();
			JsonObject requestBody = ctx.getJsonRequestBody();
			BigDecimal nuAcerto = JsonUtils.getBigDecimal(requestBody, "nuAcerto");
            // The list has to be built before the passes below, because they delete the TGFFRE
            // rows that the subquery relies on to find these Financeiro rows.
            StringBuffer listaNuFin = new StringBuffer();

            Collection<DynamicVO> nuFinPorTop = dwfEntity.findByDynamicFinderAsVO(new FinderWrapper("Financeiro", "this.NUFIN IN (SELECT NUFIN FROM TGFFRE WHERE NUACERTO = ?) AND this.CODTIPOPER = ?",
                                                                                                                                                            new Object[] { nuAcerto, MGECoreParameter.getParameterAsInt("com.top.financeiro.abastecimento") }));
            
            // A separator is appended only when another element follows, so three rows give "101,
            // 102, 103" with no trailing comma.
            for (Iterator<DynamicVO> it = nuFinPorTop.iterator(); it.hasNext();) {
                DynamicVO nuFinTopVO = (DynamicVO)it.next();
                listaNuFin.append(nuFinTopVO.asBigDecimal("NUFIN"));
                
                if (it.hasNext()) {
                    listaNuFin.append(", ");
                }
            }

            // Only TGFFRE rows of this settlement with TIPACERTO null or 'F' are visited, in
            // descending NUFIN order.
            FinderWrapper finder = new FinderWrapper("AcertoFrete", "this.NUACERTO = ? AND (this.TIPACERTO IS NULL OR this.TIPACERTO = 'F')", new Object[] { nuAcerto });
			finder.setOrderBy("NUFIN DESC");

			Collection<DynamicVO> fretes = dwfEntity.findByDynamicFinderAsVO(finder);
			
			for (DynamicVO freteVO : fretes) {
				// Link rows that carry only a NUNOTA have no NUFIN and are skipped here; the final
				// removeByCriteria deletes them.
				if (!BigDecimalUtil.isEmpty(freteVO.asBigDecimal("NUFIN"))) {
					PersistentLocalEntity finEntity = dwfEntity.findEntityByPrimaryKey("Financeiro", freteVO.asBigDecimal("NUFIN"));
					DynamicVO finVO = (DynamicVO)finEntity.getValueObject();

					// Each of the four checks below throws a registered error, and through
					// throwExceptionRollingBack this rolls back every reversal already done in
					// this call, so a settlement is either undone completely or not at all.
					if (finVO == null) {
					    throw ((Exception)SKError.registry(TSLevel.ERROR, "COM_E00133", new Exception("Financeiro registrado no acerto de frete não encontrado no Banco de Dados. Falha de integridade.")));
					}

					// A row whose RECDESP is zero stops the undo with COM_E00132.
					if (BigDecimal.ZERO.compareTo(finVO.asBigDecimal("RECDESP")) == 0) {
					    throw ((Exception)SKError.registry(TSLevel.ERROR, "COM_E00132", new Exception("Financeiro " + finVO.asBigDecimal("NUFIN") + " foi renegociado.")));
					}
					
					// A row that has a NUBCO stops the undo; its message asks for that row to be
					// reversed first.
					if (!BigDecimalUtil.isEmpty(finVO.asBigDecimal("NUBCO"))) {
					    throw ((Exception)SKError.registry(TSLevel.ERROR, "COM_E00131", new Exception("Financeiro " + finVO.asBigDecimal("NUFIN") +" já baixado, deve ser estornado primeiro.")));
					}
	
					if (!BigDecimalUtil.isEmpty(finVO.asBigDecimal("NUDEV"))) {
					    throw ((Exception)SKError.registry(TSLevel.ERROR, "COM_E00130", new Exception("Financeiro " + finVO.asBigDecimal("NUFIN") +" foi compensado por uma devolução.")));
					}

					// estornar only changes the VO in memory and records the caixa movement;
					// setValueObject on the next line is what stores the cleared baixa fields.
					estornar(finVO, codUsuLogado);
					finEntity.setValueObject((EntityVO) finVO);

					// delete TGFFRE
					if (finVO.asInt("RECDESP") == -1) {
						deletarAcertoFrete(dwfEntity, nuAcerto, finVO.asBigDecimal("NUFIN"), jdbc);
					}
				}
			}

			// The links are read again because the first pass deleted some of them, and the stale
			// collection would still point at Financeiro rows that no longer exist.
			fretes = dwfEntity.findByDynamicFinderAsVO(new FinderWrapper("AcertoFrete", "this.NUACERTO = ? AND (this.TIPACERTO IS NULL OR this.TIPACERTO = 'F')", new Object[] { nuAcerto }));
			
			for (DynamicVO freteVO : fretes) {
				if (!BigDecimalUtil.isEmpty(freteVO.asBigDecimal("NUFIN"))) {
					DynamicVO finVO = (DynamicVO)dwfEntity.findEntityByPrimaryKeyAsVO("Financeiro", freteVO.asBigDecimal("NUFIN"));

					// Only receita rows are merged. freteVO's NUFINORIG names the row this one was
					// split from, so for a split copy the origin is found and the copy's values
					// are added back to it.
					if (finVO.asInt("RECDESP") == 1) {
						try {
							// When NUFINORIG is absent it becomes zero, and a lookup that raises
							// FinderException (such as for a row that was never split) leaves that
							// row unmerged; the catch keeps the remaining rows going.
							PersistentLocalEntity finOrig = dwfEntity.findEntityByPrimaryKey("Financeiro", new Object[] { freteVO.asBigDecimalOrZero("NUFINORIG") });

							DynamicVO finOrigVO = (DynamicVO)finOrig.getValueObject();

	                        // The twelve value fields are the same ones aplicarIndice scales.
	                        // Adding the copy's value to the origin's undoes the split, for
	                        // example an origin VLRDESDOB of 200 plus a copy of 300 restores 500.
	                        finOrigVO.setProperty("VLRDESDOB", finOrigVO.asBigDecimalOrZero("VLRDESDOB").add(finVO.asBigDecimalOrZero("VLRDESDOB")));
	                        finOrigVO.setProperty("VLRMULTA", finOrigVO.asBigDecimalOrZero("VLRMULTA").add(finVO.asBigDecimalOrZero("VLRMULTA")));
	                        finOrigVO.setProperty("VLRJURO", finOrigVO.asBigDecimalOrZero("VLRJURO").add(finVO.asBigDecimalOrZero("VLRJURO")));
	                        finOrigVO.setProperty("DESPCART", finOrigVO.asBigDecimalOrZero("DESPCART").add(finVO.asBigDecimalOrZero("DESPCART")));
	                        finOrigVO.setProperty("VLRVENDOR", finOrigVO.asBigDecimalOrZero("VLRVENDOR").add(finVO.asBigDecimalOrZero("VLRVENDOR")));
	                        finOrigVO.setProperty("VLRDESC", finOrigVO.asBigDecimalOrZero("VLRDESC").add(finVO.asBigDecimalOrZero("VLRDESC")));
	                        finOrigVO.setProperty("VLRIRF", finOrigVO.asBigDecimalOrZero("VLRIRF").add(finVO.asBigDecimalOrZero("VLRIRF")));
	                        finOrigVO.setProperty("VLRISS", finOrigVO.asBigDecimalOrZero("VLRISS").add(finVO.asBigDecimalOrZero("VLRISS")));
	                        finOrigVO.setProperty("VLRINSS", finOrigVO.asBigDecimalOrZero("VLRINSS").add(finVO.asBigDecimalOrZero("VLRINSS")));
	                        finOrigVO.setProperty("CARTAODESC", finOrigVO.asBigDecimalOrZero("CARTAODESC").add(finVO.asBigDecimalOrZero("CARTAODESC")));
	                        finOrigVO.setProperty("VLRMULTAEMBUT", finOrigVO.asBigDecimalOrZero("VLRMULTAEMBUT").add(finVO.asBigDecimalOrZero("VLRMULTAEMBUT")));
	                        finOrigVO.setProperty("VLRJUROEMBUT", finOrigVO.asBigDecimalOrZero("VLRJUROEMBUT").add(finVO.asBigDecimalOrZero("VLRJUROEMBUT")));

							finOrig.setValueObject((EntityVO) finOrigVO);
							// The session property is set after the first merge and stays set for
							// the rest of the JapeSession, so it also applies to the deletion that
							// follows and to every later iteration.
							JapeSession.putProperty("mov.financeiro.estornando", Boolean.TRUE);

							deletarAcertoFrete(dwfEntity, nuAcerto, finVO.asBigDecimal("NUFIN"), jdbc);
						} catch (FinderException ignored) {
						}
					}
				}
			}

			// This removes every TGFFRE row of the settlement still left (note links, receita
			// links), so afterwards the settlement has no rows of type null or 'F'.
			dwfEntity.removeByCriteria(new FinderWrapper("AcertoFrete", "NUACERTO = ? AND (TIPACERTO IS NULL OR TIPACERTO = 'F')", new Object[] { nuAcerto }));

			if (MGECoreParameter.getParameterAsBoolean("com.exibe.aba.abastecimento")) {
                NativeSql delAbastec = null;

                try {
                    // An empty list means no abastecimento Financeiro was linked, and the
                    // statement is skipped instead of receiving an empty list in its placeholder.
                    if (listaNuFin != null && StringUtils.getEmptyAsNull(listaNuFin.toString()) != null) {
                        delAbastec = new NativeSql(jdbc, PagamentoFreteOCSPBean.class, "sql/delAbastec.sql");

                        // The NUFIN list is placed into the SQL as text through the ${LISTANUFINS}
                        // comment, while NUACERTO and CODTIPOPER are bound as named parameters.
                        delAbastec.replaceSQLComment("${LISTANUFINS}", listaNuFin.toString());
                        delAbastec.setNamedParameter("NUACERTO", nuAcerto);
                        delAbastec.setNamedParameter("CODTIPOPER", MGECoreParameter.getParameterAsInt("com.top.financeiro.abastecimento"));

                        delAbastec.executeUpdate();
                    }
                } finally {
                    NativeSql.releaseResources(delAbastec);
                }
			}
		} catch (Exception e) {
            throwExceptionRollingBack(e);
        } finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Parses the request's "data" member into AcertarRequest and runs a new AcertoFreteOCHelper,
	 * so no list or nuAcerto carries over from an earlier call; the resulting settlement number is
	 * returned as the nuAcerto attribute of the response body.
	 */
	public void acertar(ServiceContext ctx) throws MGEModelException {
        
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntity = EntityFacadeFactory.getDWFFacade();

			jdbc = dwfEntity.getJdbcWrapper();
			jdbc.openSession();

			JsonObject requestBody = ctx.getJsonRequestBody();
			// Date fields in the JSON must use the dd/MM/yyyy pattern; other formats fail to parse
			// and the call is rolled back.
			AcertarRequest request = new GsonBuilder().setDateFormat("dd/MM/yyyy").create().fromJson(requestBody.get("data"), AcertarRequest.class);
			AcertoFreteOCHelper helper = new AcertoFreteOCHelper();

			helper.acertar(jdbc, request);
			// getNuAcerto stays zero when acertar never reaches gerarFinanceiro.
			XMLUtils.addAttributeElement(ctx.getBodyElement(), "nuAcerto", helper.getNuAcerto());
		} catch (Exception e) {
			throwExceptionRollingBack(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}
	
    /**
     * Each optional filter that BigDecimalUtil.isEmpty does not report as empty, or each date that
     * is not null, appends one AND condition and one positional parameter, in a fixed order, and
     * the grid criteria come last. For example codEmp 1 plus dtIni give " AND ORD.CODEMP = ? " and
     * " AND ORD.DTINIC >= onlydate(?) " with parameters [1, dtIni].
     */
    private void resolveFilter(EntityFacade dwfFacade, NativeSql query, JsonObject requestBody, DatasetUtils.LoadRecordsRequest loadRecordsRequest) throws Exception {
        final BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "codEmp"),
                         parcMatriz = JsonUtils.getBigDecimal(requestBody, "parcMatriz"),
                         parcTransp = JsonUtils.getBigDecimal(requestBody, "parcTransp"),
                         codVei = JsonUtils.getBigDecimal(requestBody, "codVei");
        final Timestamp dtIni = JsonUtils.getTimestamp(requestBody, "dtIni"),
                        dtFim = JsonUtils.getTimestamp(requestBody, "dtFim");
        final BigDecimal ordemCarga = JsonUtils.getBigDecimal(requestBody, "ordemCarga");

        if (!BigDecimalUtil.isEmpty(codEmp)) {
            query.appendSql(" AND ORD.CODEMP = ? ");
            query.addParameter(codEmp);
        }
        
        if (!BigDecimalUtil.isEmpty(parcMatriz)) {
            query.appendSql(" AND PAR.CODPARCMATRIZ = ? ");
            query.addParameter(parcMatriz);
        }
        
        if (!BigDecimalUtil.isEmpty(parcTransp)) {
            query.appendSql(" AND ORD.CODPARCTRANSP = ? ");
            query.addParameter(parcTransp);
        }
        
        if (!BigDecimalUtil.isEmpty(codVei)) {
            query.appendSql(" AND ORD.CODVEICULO = ? ");
            query.addParameter(codVei);
        }
        
        if (!BigDecimalUtil.isEmpty(ordemCarga)) {
            query.appendSql(" AND ORD.ORDEMCARGA = ? ");
            query.addParameter(ordemCarga);
        }
        
        // Both date bounds are inclusive, and onlydate is applied to the parameter so the bound is
        // compared as a date.
        if (dtIni != null) {
            query.appendSql(" AND ORD.DTINIC >= onlydate(?) ");
            query.addParameter(dtIni);
        }
        
        if (dtFim != null) {
            query.appendSql(" AND ORD.DTINIC <= onlydate(?) ");
            query.addParameter(dtFim);
        }
        
        if (loadRecordsRequest.criteria != null) {
            AcertoFreteOCHelper.resolveCriteria(dwfFacade, query, loadRecordsRequest.criteria);
        }
    }

	/**
	 * The TGFFRE rows that reference nuFin either as NUFIN or as NUFINORIG are removed before the
	 * Financeiro row itself; nuFin is passed twice because it fills both ? marks.
	 */
	private void deletarAcertoFrete(EntityFacade dwfEntity, BigDecimal nuAcerto, BigDecimal nuFin, JdbcWrapper jdbc) throws Exception {
		dwfEntity.removeByCriteria(new FinderWrapper("AcertoFrete", "this.NUACERTO = ? AND (this.NUFIN = ? OR this.NUFINORIG = ?) AND (this.TIPACERTO IS NULL OR this.TIPACERTO = 'F')", new Object[] { nuAcerto, nuFin, nuFin }));
		dwfEntity.removeByCriteria(new FinderWrapper("Financeiro", "this.NUFIN = ?", new Object[] { nuFin }));
	}

	/**
	 * Writes a caixa movement with RECDESP's sign inverted (RECDESP -1 gives 1) and the old
	 * VLRBAIXA, then clears the baixa fields, resets DHTIPOPERBAIXA to a fixed timestamp built
	 * from a literal, and nulls NUCOMPENS. Only the VO is changed here, so the caller must persist
	 * it.
	 */
	private void estornar(DynamicVO finVO, BigDecimal codUsuLogado) throws Exception {
		CaixaHelper.gravarMovimentoCaixa(finVO.asBigDecimal("NUFIN"), finVO.asBigDecimal("RECDESP").multiply(BigDecimal.ONE.negate()), BigDecimal.ZERO, "F",
		                                 finVO.asBigDecimal("VLRBAIXA"), codUsuLogado);

		finVO.setProperty("DHBAIXA", null);
		finVO.setProperty("VLRBAIXA", BigDecimal.ZERO);
		finVO.setProperty("CODTIPOPERBAIXA", BigDecimal.ZERO);
		finVO.setProperty("DHTIPOPERBAIXA", TimeUtils.buildTimestamp("01/01/1998"));
		finVO.setProperty("NUCOMPENS", null);
	}

	/**
	 * Holds the state of one settlement: nuAcerto, assigned on the first gerarFinanceiro; the
	 * notes to link; the OC notes used for the cost-center split; FIFO queues of despesa and
	 * receita NUFINs consumed by abaterReceitas; the receitas that came from abastecimento; and
	 * the TOP rows loaded at the start of acertar.
	 */
	private static class AcertoFreteOCHelper {
		private EntityFacade dwfFacade;
        
		private BigDecimal nuAcerto;
		private Collection<BigDecimal> listaNotas, listaNotasCenCus;
		private ArrayList<BigDecimal> listaDespesa, listaReceita, listaFinAbastecimentos;
		/**
		 * Each TOP VO is null when no active row with the matching TIPMOV exists for that code.
		 */
		private DynamicVO topDespVO, topRecVO, topVO, topAbastecimentoVO;

	    public AcertoFreteOCHelper() {
			this.dwfFacade = EntityFacadeFactory.getDWFFacade();
			this.listaNotasCenCus = new ArrayList<BigDecimal>();
			this.listaDespesa = new ArrayList<BigDecimal>();
			this.listaReceita = new ArrayList<BigDecimal>();
			this.listaNotas = new ArrayList<BigDecimal>();
			this.listaFinAbastecimentos = new ArrayList<BigDecimal>();
			this.nuAcerto = BigDecimal.ZERO;
		}

		/**
		 * Stays zero until the first Financeiro row is generated.
		 */
		public BigDecimal getNuAcerto() {
			return nuAcerto;
		}

		public void acertar(JdbcWrapper jdbc, AcertarRequest request) throws Exception {
			// Resets the per-call state so that a reused helper starts from an empty settlement.
			this.listaNotasCenCus.clear();
			this.listaDespesa.clear();
			this.listaReceita.clear();
			this.listaNotas.clear();
			this.nuAcerto = BigDecimal.ZERO;

			// A null total becomes zero and every total is rounded to 2 decimals, so
			// validarEntradas and the later compareTo calls never see null.
			request.totFrete = BigDecimalUtil.getRounded(BigDecimalUtil.getValueOrZero(request.totFrete), 2);
			request.totFretePautado = BigDecimalUtil.getRounded(BigDecimalUtil.getValueOrZero(request.totFretePautado), 2);
			request.vlrAcerto = BigDecimalUtil.getRounded(BigDecimalUtil.getValueOrZero(request.vlrAcerto), 2);
			request.totAbastecimento = BigDecimalUtil.getRounded(BigDecimalUtil.getValueOrZero(request.totAbastecimento), 2);
			request.totFinan = BigDecimalUtil.getRounded(BigDecimalUtil.getValueOrZero(request.totFinan), 2);
			
			validarEntradas(request);

			Collection<DynamicVO> tiposOperacao;
			Collection<DynamicVO> tiposOperacaoDesp;
			Collection<DynamicVO> tiposOperacaoRec;
			Collection<DynamicVO> topAbastecimento;
            
			// Each lookup takes, for its TOP code, the version with the latest DHALTER among the
			// rows that are ATIVO 'S' with the given TIPMOV: 'I' for the main and abastecimento
			// TOPs, 'G' for the despesa baixa and 'R' for the receita baixa.
			tiposOperacao = dwfFacade.findByDynamicFinderAsVO(new FinderWrapper("TipoOperacao", "this.DHALTER = (SELECT MAX(T2.DHALTER) FROM TGFTOP T2 WHERE T2.CODTIPOPER = this.CODTIPOPER)" + 
                                                                                                " AND this.CODTIPOPER = ?" + 
                                                                                                " AND this.TIPMOV = 'I'" + 
                                                                                                " AND this.ATIVO = 'S'",
                                                                                                new Object[] { request.codTipOper }));
			
			tiposOperacaoDesp = dwfFacade.findByDynamicFinderAsVO(new FinderWrapper("TipoOperacao", "this.DHALTER = (SELECT MAX(T2.DHALTER) FROM TGFTOP T2 WHERE T2.CODTIPOPER = this.CODTIPOPER)" + 
                                                                                                    " AND this.CODTIPOPER = ?" + 
                                                                                                    " AND this.TIPMOV = 'G'" + 
                                                                                                    " AND this.ATIVO = 'S'",
                                                                                                    new Object[] { request.codTipOperBaixa }));
			
			tiposOperacaoRec = dwfFacade.findByDynamicFinderAsVO(new FinderWrapper("TipoOperacao", "this.DHALTER = (SELECT MAX(T2.DHALTER) FROM TGFTOP T2 WHERE T2.CODTIPOPER = this.CODTIPOPER)" + 
                                                                                                   " AND this.CODTIPOPER = ?" + 
                                                                                                   " AND this.TIPMOV = 'R'" + 
                                                                                                   " AND this.ATIVO = 'S'",
                                                                                                   new Object[] { request.codTipOperBaixaRec }));
			
            topAbastecimento = dwfFacade.findByDynamicFinderAsVO(new FinderWrapper("TipoOperacao", "this.DHALTER = (SELECT MAX(T2.DHALTER) FROM TGFTOP T2 WHERE T2.CODTIPOPER = this.CODTIPOPER)" + 
                                                                                                    " AND this.CODTIPOPER = ?" + 
                                                                                                    " AND this.TIPMOV = 'I'" + 
                                                                                                    " AND this.ATIVO = 'S'",
                                                                                                    new Object[] { MGECoreParameter.getParameterAsInt("com.top.financeiro.abastecimento") }));

			// Only the first match is used; an empty result leaves the field null.
			this.topVO = (tiposOperacao.isEmpty() ? null : tiposOperacao.iterator().next());
			this.topDespVO = (tiposOperacaoDesp.isEmpty() ? null : tiposOperacaoDesp.iterator().next());
			this.topRecVO = (tiposOperacaoRec.isEmpty() ? null : tiposOperacaoRec.iterator().next());
			this.topAbastecimentoVO = (topAbastecimento.isEmpty() ? null : topAbastecimento.iterator().next());

			// After the loop this holds the CODCENCUS of the last row read, or zero when the query
			// returns nothing, and it becomes the cost center of the freight despesas.
			BigDecimal codCentCusto = BigDecimal.ZERO;

            NativeSql queNotas = null;
            ResultSet rsNotas = null;

			try {
				queNotas = buildQueNotas(jdbc, request);
				rsNotas = queNotas.executeQuery();

				try {
					while (rsNotas.next()) {
						codCentCusto = rsNotas.getBigDecimal("CODCENCUS");
						this.listaNotasCenCus.add(rsNotas.getBigDecimal("NUNOTA"));
						// Every OC note goes into both lists: listaNotasCenCus drives
						// ratearCentroCusto and listaNotas drives the TGFFRE note links.
						this.listaNotas.add(rsNotas.getBigDecimal("NUNOTA"));
					}
				} finally {
				    JdbcUtils.closeResultSet(rsNotas);
				}
			} finally {
                NativeSql.releaseResources(queNotas);
			}

			// Pautado notes are linked to the settlement without duplicates but are kept out of
			// listaNotasCenCus, so they do not take part in the cost-center split.
			for (Map<String, BigDecimal> gridFretePautado : request.selectedFretesPautado) {
				if (!this.listaNotas.contains(gridFretePautado.get("NUNOTA"))) {
					this.listaNotas.add(gridFretePautado.get("NUNOTA")); 
				}
			}

			// The order matters: calcularDespesa links the freight notes and fills listaDespesa,
			// calcularReceitaAbastecimento replaces listaNotas with the abastecimento notes and
			// fills listaReceita, and abaterReceitas consumes both queues.
			calcularDespesa(codCentCusto, request, jdbc);
			calcularReceitaAbastecimento(request, jdbc);
			abaterReceitas(request, jdbc);

			// Stamps one shared DHALTER on every TGFFRE row of the settlement once all rows have
			// been written.
			NativeSql sqlUpdateFre = new NativeSql(jdbc);
			
			sqlUpdateFre.appendSql("UPDATE TGFFRE SET DHALTER = ? WHERE NUACERTO = ?");
			sqlUpdateFre.addParameter(TimeUtils.getNow());
			sqlUpdateFre.addParameter(this.nuAcerto);
			sqlUpdateFre.executeUpdate();
		}

		/**
		 * Applies the same filters as resolveFilter, but with request.empresa as the company, then
		 * the criteria, then an OR group with one term per selected load order. For two selections
		 * the tail is " AND ( (CAB.ORDEMCARGA = ? AND ...) OR (CAB.ORDEMCARGA = ? AND ...))" with
		 * parameters ordemCarga1, codEmp1, ordemCarga2, codEmp2.
		 */
		private NativeSql buildQueNotas(JdbcWrapper jdbc, AcertarRequest request) throws Exception {
			NativeSql queNotas = new NativeSql(jdbc, PagamentoFreteOCSPBean.class, "sql/queNotas.sql");

			if (!BigDecimalUtil.isEmpty(request.empresa)) {
				queNotas.appendSql(" AND ORD.CODEMP = ? ");
				queNotas.addParameter(request.empresa);
			}
			
			if (!BigDecimalUtil.isEmpty(request.codParcMatriz)) {
				queNotas.appendSql(" AND PAR.CODPARCMATRIZ = ? ");
				queNotas.addParameter(request.codParcMatriz);
			}
			
			if (!BigDecimalUtil.isEmpty(request.codParcTransp)) {
				queNotas.appendSql(" AND ORD.CODPARCTRANSP = ? ");
				queNotas.addParameter(request.codParcTransp);
			}
			
			if (!BigDecimalUtil.isEmpty(request.codVei)) {
				queNotas.appendSql(" AND ORD.CODVEICULO = ? ");
				queNotas.addParameter(request.codVei);
			}
			
			if (!BigDecimalUtil.isEmpty(request.ordemCarga)) {
				queNotas.appendSql(" AND ORD.ORDEMCARGA = ? ");
				queNotas.addParameter(request.ordemCarga);
			}
			
			if (request.dtIni != null) {
				queNotas.appendSql(" AND ORD.DTINIC >= onlydate(?) ");
				queNotas.addParameter(request.dtIni);
			}
			
			if (request.dtFim != null) {
				queNotas.appendSql(" AND ORD.DTINIC <= onlydate(?) ");
				queNotas.addParameter(request.dtFim);
			}

            resolveCriteria(dwfFacade, queNotas, request.criteria);

			// The first term opens the group with " AND ( ", later terms use " OR ", and the last
			// one closes it; with no selected load orders no group is appended.
			String operadorLogico = " AND ( ";
			
			for (Iterator<Map<String, BigDecimal>> it = request.selectedFretesOC.iterator(); it.hasNext();) {
				Map<String, BigDecimal> fretesPorOC = it.next();
				BigDecimal codEmpFrete = fretesPorOC.get("CODEMP");
				BigDecimal ordemCargaFrete = fretesPorOC.get("ORDEMCARGA");
				BigDecimal codParcMatrizFrete = fretesPorOC.get("CODPARCMATRIZ");

				// Every selected load order must belong to the request's head partner. Without a
				// head partner the check is skipped.
				if (!BigDecimalUtil.isEmpty(request.codParcMatriz) && request.codParcMatriz.compareTo(codParcMatrizFrete) != 0) {
					throw ((Exception)SKError.registry(TSLevel.ERROR, "COM_E00134", new Exception("Parceiro Matriz diferente do parceiro do Fretes por O.C.")));
				}

				// The note's company qualifies when the selection's CODEMP equals that company's
				// CODEMPOC, or its own CODEMP when CODEMPOC is null.
				queNotas
					.appendSql(operadorLogico)
					.appendSql("(CAB.ORDEMCARGA = ? AND CAB.CODEMP IN (SELECT DISTINCT CODEMP FROM TGFEMP WHERE CASE WHEN CODEMPOC IS NULL THEN CODEMP ELSE CODEMPOC END = ?))");
				
				queNotas.addParameter(ordemCargaFrete);
				queNotas.addParameter(codEmpFrete);
				
				if (it.hasNext()) {
					operadorLogico = " OR ";
				} else {
					queNotas.appendSql(")");
				}
			}
			
			return queNotas;
		}

        public static void resolveCriteria(EntityFacade dwfFacade, NativeSql query, CRUDUtils.Criteria criteria) throws Exception {
            if (criteria != null) {
                Map<String, String> manualAlias = new HashMap<String, String>();
                
                manualAlias.put("Transportadora", "PAR");
                manualAlias.put("TipoOperacao", "TPO");

                EntityDAO.CompiledCriteria compCriteria = dwfFacade.getDAOInstance("CabecalhoNota").buildCompiledCriteria(criteria.getExpression(), manualAlias, criteria.getConvertedParameters());
                String from = StringUtils.getEmptyAsNull(compCriteria.getFrom());

                if (from != null) {
                    // The FROM part can only be inserted when the loaded SQL contains this
                    // placeholder comment.
                    StringUtils.replaceString("/*${FROM_FRILTRO}*/", from, query.getSqlBuf(), false);
                }

                String where = StringUtils.getEmptyAsNull(compCriteria.getWhere());

                if (where != null) {
                    where = StringUtils.replaceString(where, "TGFCAB.", "CAB.");
                    
                    query.appendSql(" AND ").appendSql(where);
                    query.addParameter(compCriteria.getParams());
                }
            }
        }	    

		/**
		 * The checks run in order and the first failing one throws. For example, with totFrete
		 * 1000, totAbastecimento 300 and totFinan 500, a vlrAcerto of 200 fails COM_E00145 (below
		 * 300), 900 fails COM_E00144 (above 500+300), and 700 passes both.
		 */
		private void validarEntradas(AcertarRequest request) throws Exception {
			BigDecimal totFrete = BigDecimalUtil.getValueOrZero(request.totFrete);
			BigDecimal nuNota = BigDecimalUtil.getValueOrZero(request.nuNota);
			BigDecimal totFretePautado = BigDecimalUtil.getValueOrZero(request.totFretePautado);
			BigDecimal nuNotaPauta = BigDecimalUtil.getValueOrZero(request.nuNotaPauta);
			BigDecimal vlrAcerto = BigDecimalUtil.getValueOrZero(request.vlrAcerto);
            BigDecimal totAbastecimento = BigDecimalUtil.getValueOrZero(request.totAbastecimento);
            BigDecimal totFinan = BigDecimalUtil.getValueOrZero(request.totFinan);
			
			// At least one of the two freight totals must be non-zero.
			if ((totFrete.doubleValue() == 0) && (totFretePautado.doubleValue() == 0)) {
				throw ((Exception)SKError.registry(TSLevel.ERROR, "COM_E00147", new Exception("Selecione as Ordens de Cargas para o acerto.")));
			}
			
			if (totFinan.doubleValue() > 0 && vlrAcerto.doubleValue() == 0) {
				throw ((Exception)SKError.registry(TSLevel.ERROR, "COM_E00146", new Exception("Informe um valor para o acerto.")));
			}
			
            if (totAbastecimento.doubleValue() > 0 && vlrAcerto.compareTo(totAbastecimento) < 0) {
				throw ((Exception)SKError.registry(TSLevel.ERROR, "COM_E00145", new Exception("O valor do acerto não pode ser menor que o valor do \"Total Abastecimeto Selecionado\".")));
			}

			if (vlrAcerto.compareTo(totFinan.add(totAbastecimento)) > 0 || vlrAcerto.compareTo(totFrete) > 0) {
				throw ((Exception)SKError.registry(TSLevel.ERROR, "COM_E00144", new Exception("O valor do acerto não pode ser maior que o valor dos fretes ou financeiros.")));
			}

			// A note number is required only for the kinds of freight that have a positive total.
			if (totFrete.doubleValue() > 0 && nuNota.compareTo(BigDecimal.ZERO) <= 0) {
				throw ((Exception)SKError.registry(TSLevel.ERROR, "COM_E00143", new Exception("Informe o Número da Nota.")));
			}

			if (totFretePautado.doubleValue() > 0 && nuNotaPauta.compareTo(BigDecimal.ZERO) <= 0) {
				throw ((Exception)SKError.registry(TSLevel.ERROR, "COM_E00142", new Exception("Informe o Número da Nota da Pauta.")));
			}

            if (totAbastecimento.compareTo(totFrete) > 0) {
				throw ((Exception)SKError.registry(TSLevel.ERROR, "COM_E00141", new Exception("A soma dos Abastecimentos selecionados não podem ser maior do que o Frete por OC.")));
            }

			// Dates are compared without their time, so a dtVecto of today passes.
			if (TimeUtils.compareOnlyDates(request.dtVecto, TimeUtils.getNow()) < 0) {
				throw ((Exception)SKError.registry(TSLevel.ERROR, "COM_E00140", new Exception("Data de Vencimento da Despesa deve ser igual ou superior a hoje.")));
			}

			// dtNeg must not fall before a cutoff derived from now with an offset of -90; the
			// message recomputes the same cutoff to show it.
			if (TimeUtils.compareOnlyDates(request.dtNeg, new Timestamp(TimeUtils.add(TimeUtils.getNow().getTime(), -90, 5))) < 0) {
				throw ((Exception)SKError.registry(TSLevel.ERROR, "COM_E00139", new Exception("Data de Negociação da Despesa deve ser igual ou superior a " + ((DateFormat) ddMMyyyyFormat.clone()).format(new Timestamp(TimeUtils.add(TimeUtils.getNow().getTime(), -90, 5))) + ".")));
			}

			if (TimeUtils.compareOnlyDates(request.dtVecto, request.dtNeg) < 0) {
				throw ((Exception)SKError.registry(TSLevel.ERROR, "COM_E00138", new Exception("Data de Vencimento deve ser maior ou igual a data de Negociação.")));
			}

			if (totFretePautado.doubleValue() > 0 && TimeUtils.compareOnlyDates(request.dtNegPautado, new Timestamp(TimeUtils.add(TimeUtils.getNow().getTime(), -90, 5))) < 0) {
				throw ((Exception)SKError.registry(TSLevel.ERROR, "COM_E00137", new Exception("Data de Negociação da Pauta deve ser igual ou superior a " + ((DateFormat) ddMMyyyyFormat.clone()).format(new Timestamp(TimeUtils.add(TimeUtils.getNow().getTime(), -90, 5))) + ".")));
			}

			// A CT-e key is optional, but when present it must be exactly 44 characters; the pauta
			// key is checked only when there is pautado freight.
			if (request.chvCte != null && request.chvCte.length() != 44) {
				throw ((Exception)SKError.registry(TSLevel.ERROR, "COM_E00136", new Exception("Ch.Ct-e da Despesa deve ter 44 caracteres.")));
			}

			if ((totFretePautado.doubleValue() > 0) && (request.chvCtePauta != null) && (request.chvCtePauta.length() != 44)) {
				throw ((Exception)SKError.registry(TSLevel.ERROR, "COM_E00135", new Exception("Ch.Ct-e da Pauta deve ter 44 caracteres.")));
			}
		}

		/**
		 * Creates up to two despesa Financeiro rows: one for the OC freight with the request's
		 * vehicle, note, series, key, CFOP and dtNeg, and one for the pautado freight with vehicle
		 * zero, the pauta's note, series, key and dtNegPautado, and the CFOP from a parameter.
		 */
		private void calcularDespesa(BigDecimal codCentCusto, AcertarRequest request, JdbcWrapper jdbc) throws Exception {
			if (BigDecimal.ZERO.compareTo(request.totFrete) < 0) {
				gerarFinanceiro(codCentCusto, request.codVei, request.nuNota, BigDecimalUtil.getValueOrZero(request.cfop), request.totFrete, request.serie, "F", request.chvCte, request.dtNeg, false, request, jdbc, request.cidadeIniCTe, request.cidadeFimCTe);
			}
			
			if (BigDecimal.ZERO.compareTo(request.totFretePautado) < 0) {
				BigDecimal cfop = (BigDecimal)MGECoreParameter.getParameter("mge.com.cfop.pautado");
				BigDecimal cidadeIniCTe = request.cidadeIniCTe;
				BigDecimal cidadeFimCTe = request.cidadeFimCTe;

				// The pauta's CT-e cities come from the first CabecalhoNota with that key, falling
				// back to the request's cities when none is found.
				if (request.chvCtePauta != null) {
					Collection<DynamicVO> cabsCTePauta = dwfFacade.findByDynamicFinderAsVO(new FinderWrapper("CabecalhoNota", "this.CHAVECTE = ?", new Object[] { request.chvCtePauta }));
					
					if (cabsCTePauta.size() > 0) {
						DynamicVO cabCTePauta = cabsCTePauta.iterator().next();
						cidadeIniCTe = cabCTePauta.asBigDecimal("CODCIDINICTE");
						cidadeFimCTe = cabCTePauta.asBigDecimal("CODCIDFIMCTE");
					}
				}
				
				gerarFinanceiro(codCentCusto, BigDecimal.ZERO, request.nuNotaPauta, cfop, request.totFretePautado, request.seriePauta, "F", request.chvCtePauta, request.dtNegPautado, false, request, jdbc, cidadeIniCTe, cidadeFimCTe);
			}
		}

		/**
		 * Clears listaNotas so that the receita created here links the abastecimento notes, not
		 * the freight notes that the despesas already linked.
		 */
		private void calcularReceitaAbastecimento(AcertarRequest request, JdbcWrapper jdbc) throws Exception {
            this.listaNotas.clear();

            BigDecimal valor = BigDecimal.ZERO;
            BigDecimal codCenCusto = BigDecimal.ZERO;

            for (Map<String, BigDecimal> gridAbastecimento : request.selectedAbastec) {
                // The cost center stays the first non-zero CODCENCUS seen; rows with 0, 20 and 30
                // give 20.
                if (BigDecimal.ZERO.compareTo(codCenCusto) == 0) {
                    codCenCusto = gridAbastecimento.get("CODCENCUS");
                }
                
                valor = valor.add(gridAbastecimento.get("VLRNOTA"));
                listaNotas.add(gridAbastecimento.get("NUNOTA"));
            }

            // The summed VLRNOTA becomes one receita Financeiro (RECDESP 1, rateio "V", CFOP zero,
            // no CT-e), created only when it is positive.
            if (BigDecimal.ZERO.compareTo(valor) < 0) {
                gerarFinanceiro(codCenCusto, BigDecimal.ZERO, request.nuNota, BigDecimal.ZERO, valor, request.serie, "V", null, request.dtNeg, true, request, jdbc, null, null);   
            }
        }

		/**
		 * Offsets receitas against despesas up to vlrAcerto. The selected receitas are queued
		 * after the abastecimento receita, and each round takes the head of both queues, settles
		 * one in full and splits the other, or settles both, and reduces vlrAcerto by the amount
		 * settled.
		 */
		private void abaterReceitas(AcertarRequest request, JdbcWrapper jdbc) throws Exception {
            BigDecimal vlrLiquidoRec, vlrLiquidoDesp;
            DynamicVO recVO, despVO;

			if (BigDecimalUtil.isEmpty(request.vlrAcerto))
				return;
			
			for (Map<String, BigDecimal> gridFinan : request.selectedFrete) {
				this.listaReceita.add(gridFinan.get("NUFIN"));
			}
			
			vlrLiquidoRec = vlrLiquidoDesp = BigDecimal.ZERO;

			// The loop stops when vlrAcerto reaches zero or either queue runs empty, so any
			// remaining amount or any leftover rows stay open.
			while (BigDecimal.ZERO.compareTo(request.vlrAcerto) < 0 && this.listaReceita.size() > 0 && this.listaDespesa.size() > 0) {
				// The head rows are read from the database on every round, so after a split an
				// origin still at the head is seen with its reduced values.
				recVO = (DynamicVO)dwfFacade.findEntityByPrimaryKeyAsVO("Financeiro", new Object[] { this.listaReceita.get(0) });

				// The signed value is VLRLIQUIDO times RECDESP; a receita with VLRLIQUIDO 500 and
				// RECDESP 1 gives 500, and against a vlrAcerto of 300 usaSaldo is true.
				vlrLiquidoRec = recVO.asBigDecimal("VLRLIQUIDO").multiply(recVO.asBigDecimal("RECDESP"));
				
				boolean usaSaldo = vlrLiquidoRec.compareTo(request.vlrAcerto) > 0;

				despVO = (DynamicVO)dwfFacade.findEntityByPrimaryKeyAsVO("Financeiro", new Object[] { this.listaDespesa.get(0) });

				vlrLiquidoDesp = despVO.asBigDecimal("VLRLIQUIDO").multiply(despVO.asBigDecimal("RECDESP"));

		        BigDecimal topDesp;
		        Timestamp dhTopDesp;
		        BigDecimal topRec;
		        Timestamp dhTopRec;

                // When the abastecimento parameter is on and the receita came from abastecimento,
                // both baixas use the abastecimento TOP; otherwise the despesa and receita baixa
                // TOPs are used.
                if (MGECoreParameter.getParameterAsBoolean("com.exibe.aba.abastecimento")) {
                    if (this.listaFinAbastecimentos.contains(recVO.asBigDecimal("NUFIN"))) {
                        topDesp = this.topAbastecimentoVO.asBigDecimal("CODTIPOPER");
                        dhTopDesp = this.topAbastecimentoVO.asTimestamp("DHALTER");
                        topRec = this.topAbastecimentoVO.asBigDecimal("CODTIPOPER");
                        dhTopRec = this.topAbastecimentoVO.asTimestamp("DHALTER");
                    } else {
                        topDesp = this.topDespVO.asBigDecimal("CODTIPOPER");
                        dhTopDesp = this.topDespVO.asTimestamp("DHALTER");
                        topRec = this.topRecVO.asBigDecimal("CODTIPOPER");
                        dhTopRec = this.topRecVO.asTimestamp("DHALTER");
                    }
                } else {
		            topDesp = this.topDespVO.asBigDecimal("CODTIPOPER");
		            dhTopDesp = this.topDespVO.asTimestamp("DHALTER");
		            topRec = this.topRecVO.asBigDecimal("CODTIPOPER");
		            dhTopRec = this.topRecVO.asTimestamp("DHALTER");
		        }
				
				if (usaSaldo) {
					// When both values exceed the remaining amount, each row is split so that only
					// that amount is settled, and zeroing vlrAcerto ends the loop without popping
					// either queue.
					if (vlrLiquidoDesp.compareTo(request.vlrAcerto) > 0) {
						ratearBaixarFinan(despVO, request.vlrAcerto, vlrLiquidoDesp, topDesp, dhTopDesp);
						ratearBaixarFinan(recVO, request.vlrAcerto, vlrLiquidoRec, topRec, dhTopRec);
						// This drops the receita origin's own TGFFRE link when its Financeiro is
						// still open after the split; the settled copy keeps its link through
						// NUFINORIG.
						dwfFacade.removeByCriteria(new FinderWrapper("AcertoFrete", "this.NUACERTO = ? AND this.NUFIN = ? AND (this.TIPACERTO IS NULL OR this.TIPACERTO = 'F') AND EXISTS(SELECT 1 FROM TGFFIN FIN WHERE FIN.NUFIN = this.NUFIN AND FIN.DHBAIXA IS NULL)", new Object[] { this.nuAcerto, recVO.asBigDecimal("NUFIN") }));
						request.vlrAcerto = BigDecimal.ZERO;
					} else {
						// The despesa fits within the remaining amount, so it is settled whole and
						// popped, and the receita is split by the despesa's value and stays at the
						// head.
						baixarFinan(despVO, vlrLiquidoDesp, topDesp, dhTopDesp, false);
						ratearBaixarFinan(recVO, vlrLiquidoDesp, vlrLiquidoRec, topRec, dhTopRec);
						request.vlrAcerto = request.vlrAcerto.subtract(vlrLiquidoDesp);
						this.listaDespesa.remove(0);
					}
				} else {
					// When the receita fits, equal values settle both rows and pop both; a larger
					// despesa is split by the receita's value; a larger receita is split by the
					// despesa's value.
					if (vlrLiquidoDesp.compareTo(vlrLiquidoRec) == 0) {
						baixarFinan(recVO, vlrLiquidoRec, topRec, dhTopRec, false);
						request.vlrAcerto = request.vlrAcerto.subtract(vlrLiquidoRec);
						this.listaReceita.remove(0);

						baixarFinan(despVO, vlrLiquidoDesp, topDesp, dhTopDesp, false);
						this.listaDespesa.remove(0);
					} else if (vlrLiquidoDesp.compareTo(vlrLiquidoRec) > 0) {
						baixarFinan(recVO, vlrLiquidoRec, topRec, dhTopRec, false);
						request.vlrAcerto = request.vlrAcerto.subtract(vlrLiquidoRec);
						this.listaReceita.remove(0);
						ratearBaixarFinan(despVO, vlrLiquidoRec, vlrLiquidoDesp, topDesp, dhTopDesp);
					} else if (vlrLiquidoDesp.compareTo(vlrLiquidoRec) < 0) {
						ratearBaixarFinan(recVO, vlrLiquidoDesp, vlrLiquidoRec, topRec, dhTopRec);
						baixarFinan(despVO, vlrLiquidoDesp, topDesp, dhTopDesp, false);
						request.vlrAcerto = request.vlrAcerto.subtract(vlrLiquidoDesp);
						this.listaDespesa.remove(0);
					}
				}
			}
		}

		/**
		 * Creates one Financeiro row: the partner is codParcMatriz, else codParcTransp, else an
		 * error; RECDESP is 1 with the abastecimento TOP for receitas and -1 with the main TOP for
		 * despesas. It then links the row, splits it by cost center, links every note in
		 * listaNotas, and queues the NUFIN.
		 */
		private void gerarFinanceiro(BigDecimal codCenCus, BigDecimal codVeiculo, BigDecimal nuNota, BigDecimal cfop, BigDecimal vlrTotal, String serie, String rateioPor,
                                     String chaveCte, Timestamp dtNeg, boolean hasAbastecimento, AcertarRequest request, JdbcWrapper jdbc, BigDecimal codCidInicioCTe,
                                     BigDecimal codCidFimCte) throws Exception {
			// The session property is set before any entity is created in this call.
			JapeSessionContext.putProperty("calcular.outros.impostos", "false");

			BigDecimal nuFin, codParc;

            codParc = BigDecimal.ZERO;

			// Tratamento do parceiro
			if (!BigDecimalUtil.isEmpty(request.codParcMatriz))
				codParc = request.codParcMatriz;

			if (BigDecimalUtil.isEmpty(codParc)) {
				codParc = request.codParcTransp;

				if (BigDecimalUtil.isEmpty(codParc))
					throw ((Exception)SKError.registry(TSLevel.ERROR, "COM_E00148", new Exception("Informe um parceiro para gerarmos a despesa.")));
			}

			// Zero means no settlement number has been taken yet, so every Financeiro row of one
			// acertar call shares the same nuAcerto.
			if (BigDecimal.ZERO.compareTo(this.nuAcerto) == 0) {
				this.nuAcerto = ComercialUtils.pegaCodigoTGFNUM("NUACERTO", "AcertoFrete", "TGFFRE");
			}
			
			nuFin = ComercialUtils.pegaCodigoTGFNUM("NUFIN", "Financeiro", "TGFFIN");

			DynamicVO finVO = (DynamicVO)dwfFacade.getDefaultValueObjectInstance("Financeiro");
			
			finVO.setProperty("NUFIN", nuFin);// new sequence
			finVO.setProperty("CODEMP", request.codEmp);
			
			if (hasAbastecimento) {
			    finVO.setProperty("RECDESP", BigDecimal.ONE);
			    finVO.setProperty("CODTIPOPER", this.topAbastecimentoVO.asBigDecimal("CODTIPOPER"));
			    finVO.setProperty("DHTIPOPER", this.topAbastecimentoVO.asTimestamp("DHALTER"));
			} else {
			    finVO.setProperty("RECDESP", BigDecimal.ONE.negate());
			    finVO.setProperty("CODTIPOPER", this.topVO.asBigDecimal("CODTIPOPER"));
	            finVO.setProperty("DHTIPOPER", this.topVO.asTimestamp("DHALTER"));
			
	            // The model code's text is searched for in "55-57-67", and the CT-e fields are
	            // copied only when it is found at a positive position and a key is given; for
	            // example 57 is found at position 3.
	            if ("55-57-67".indexOf(String.valueOf(this.topVO.asBigDecimal("CODMODDOC"))) > 0 && StringUtils.getEmptyAsNull(chaveCte) != null) {
					finVO.setProperty("CHAVECTE", chaveCte);
					finVO.setProperty("CODCIDINICTE", codCidInicioCTe);
					finVO.setProperty("CODCIDFIMCTE", codCidFimCte);
	            }
			}
			
			finVO.setProperty("CODVEICULO", codVeiculo);
			finVO.setProperty("NUMNOTA", nuNota);
			finVO.setProperty("SERIENOTA", serie);
			finVO.setProperty("DTNEG", dtNeg);
			finVO.setProperty("DHMOV", TimeUtils.getNow());
			finVO.setProperty("DTENTSAI", TimeUtils.getNow());
			finVO.setProperty("CODPARC", codParc);
			finVO.setProperty("CODNAT", request.codNat);
			finVO.setProperty("CODCENCUS", codCenCus);
			finVO.setProperty("VLRDESDOB", vlrTotal);

			finVO.setProperty("DTALTER", TimeUtils.getNow());
			finVO.setProperty("DTVENC", request.dtVecto);
			finVO.setProperty("ORIGEM", "F");
			finVO.setProperty("TIPMARCCHEQ", "I");
			// NUCOMPENS ties the row to the settlement number; estornar clears it when the
			// settlement is undone.
			finVO.setProperty("NUCOMPENS", this.nuAcerto);
			finVO.setProperty("CODCFO", cfop);
			finVO.setProperty("CODUSU", AuthenticationInfo.getCurrent().getUserID());

			// Create Financeiro
			dwfFacade.createEntity("Financeiro", (EntityVO)finVO);

			// Zero NUNOTA and NUFINORIG are treated as absent by inserirTGFFRE, so this link row
			// carries only NUACERTO and NUFIN.
			inserirTGFFRE(BigDecimal.ZERO, BigDecimal.ZERO, nuFin, this.nuAcerto);

			// Rateio Centro Custo
			ratearCentroCusto(nuFin, request.codNat, rateioPor, jdbc);

			// A note already linked to this settlement is not linked again, because inserirTGFFRE
			// first looks for an existing row.
			for (BigDecimal nroNota : this.listaNotas) {
				inserirTGFFRE(nroNota, BigDecimal.ZERO, BigDecimal.ZERO, this.nuAcerto);
			}

			if (hasAbastecimento) {
			    this.listaReceita.add(nuFin);
                this.listaFinAbastecimentos.add(nuFin);
			} else {
			    this.listaDespesa.add(nuFin);
            }
		}

		/**
		 * Only NUFIN and CODEMP are taken from finVO; the entity is reloaded by NUFIN, marked as
		 * settled for vlrBaixa, stored, and given a caixa movement with RECDESP's sign inverted.
		 * isRateando skips the link row because ratearBaixarFinan has already written one with
		 * NUFINORIG.
		 */
		private void baixarFinan(DynamicVO finVO, BigDecimal vlrBaixa, BigDecimal topBaixa, Timestamp dhTopBaixa, boolean isRateando) throws Exception {
			if (!isRateando) {
				inserirTGFFRE(BigDecimal.ZERO, BigDecimal.ZERO, finVO.asBigDecimal("NUFIN"), this.nuAcerto);
			}
			
			PersistentLocalEntity financeiroEntity = dwfFacade.findEntityByPrimaryKey("Financeiro", new Object[] { finVO.asBigDecimal("NUFIN") });
			DynamicVO newFinVO = (DynamicVO)financeiroEntity.getValueObject();
			
			newFinVO.setProperty("DHBAIXA", TimeUtils.getNow());
			newFinVO.setProperty("VLRBAIXA", vlrBaixa);
			newFinVO.setProperty("CODTIPOPERBAIXA", topBaixa);
			newFinVO.setProperty("DHTIPOPERBAIXA", dhTopBaixa);
			newFinVO.setProperty("CODEMPBAIXA", finVO.asBigDecimal("CODEMP"));
			newFinVO.setProperty("CODUSUBAIXA", AuthenticationInfo.getCurrent().getUserID());
			newFinVO.setProperty("DTALTER", TimeUtils.getNow());
			newFinVO.setProperty("NUCOMPENS", this.nuAcerto);
			
			financeiroEntity.setValueObject((EntityVO) newFinVO);
			
			CaixaHelper.gravarMovimentoCaixa(newFinVO.asBigDecimal("NUFIN"), newFinVO.asBigDecimal("RECDESP").multiply(BigDecimal.ONE.negate()), BigDecimal.ZERO, "F", newFinVO.asBigDecimal("VLRBAIXA"), AuthenticationInfo.getCurrent().getUserID());
		}

		/**
		 * Splits vo into a settled copy and an open remainder. indice = vlrBaixar / vlrLiquido
		 * rounded to 6 places; for 300 of 500 that is 0.6, so the copy's VLRDESDOB becomes 300, it
		 * is settled fully, and the origin is scaled by 0.4 to 200.
		 */
		private void ratearBaixarFinan(DynamicVO vo, BigDecimal vlrBaixar, BigDecimal vlrLiquido, BigDecimal topBaixa, Timestamp dhTopBaixa) throws Exception {
			BigDecimal indice = BigDecimalUtil.getRounded(vlrBaixar.divide(vlrLiquido, BigDecimalUtil.MATH_CTX), 6);
			BigDecimal nuFinOrig = vo.asBigDecimal("NUFIN");
			BigDecimal vlrBaixa = null;
			BigDecimal nuFin = null;

			// The origin is linked first, which does nothing when it is already linked to this
			// settlement.
			inserirTGFFRE(BigDecimal.ZERO, BigDecimal.ZERO, nuFinOrig, this.nuAcerto);

			DynamicVO finDestVO = (DynamicVO)dwfFacade.getDefaultValueObjectInstance("Financeiro");

			// The copy receives every field of the origin, then loses its references and its key
			// and gets a new NUFIN from the numbering, so createEntity inserts a new row.
			ValueObjectManager.getSingleton().copyValueObject(vo, finDestVO);

			finDestVO.clearReferences();
			finDestVO.setPrimaryKey(null);
			nuFin = ComercialUtils.pegaCodigoTGFNUM("NUFIN", "Financeiro", "TGFFIN");
			finDestVO.setProperty("NUFIN", nuFin);

			// When the baixa uses the abastecimento TOP, the copy takes that TOP and CFOP zero,
			// and its CT-e fields are cleared unless the TOP's model code text is found at
			// position 0 of "55-57-67".
			if (topBaixa.compareTo(this.topAbastecimentoVO.asBigDecimal("CODTIPOPER")) == 0) {
			    finDestVO.setProperty("CODTIPOPER", this.topAbastecimentoVO.asBigDecimal("CODTIPOPER"));
			    finDestVO.setProperty("DHTIPOPER", this.topAbastecimentoVO.asTimestamp("DHALTER"));
			    finDestVO.setProperty("CODCFO", BigDecimal.ZERO);

                if ("55-57-67".indexOf(String.valueOf(this.topAbastecimentoVO.asBigDecimal("CODMODDOC"))) != 0) {
                    finDestVO.setProperty("CHAVECTE", null);
                    finDestVO.setProperty("CODCIDINICTE", null);
                    finDestVO.setProperty("CODCIDFIMCTE", null);
                }
            }

			aplicarIndice(indice, finDestVO);

			dwfFacade.createEntity("Financeiro", (EntityVO)finDestVO);

			// vlrBaixa is read from the created copy's VLRLIQUIDO times RECDESP, not from
			// vlrBaixar, so the amount settled is whatever the stored row holds.
			vlrBaixa = finDestVO.asBigDecimal("VLRLIQUIDO").multiply(finDestVO.asBigDecimal("RECDESP"));

			// This link row records the copy's NUFIN with its origin in NUFINORIG, which is what
			// desfazerAcerto follows to merge the split back.
			inserirTGFFRE(BigDecimal.ZERO, nuFinOrig, finDestVO.asBigDecimal("NUFIN"), this.nuAcerto);

			baixarFinan(finDestVO, vlrBaixa, topBaixa, dhTopBaixa, true);

			// The origin is reloaded and scaled by 1 - indice, so both parts come from the same
			// rounded index.
			PersistentLocalEntity financeiroEntity = dwfFacade.findEntityByPrimaryKey("Financeiro", new Object[] { nuFinOrig });
			DynamicVO finOrigVO = (DynamicVO)financeiroEntity.getValueObject();
			aplicarIndice(BigDecimal.ONE.subtract(indice), finOrigVO);
			financeiroEntity.setValueObject((EntityVO) finOrigVO);

			BigDecimal vlrAberto = finOrigVO.asBigDecimal("VLRLIQUIDO").multiply(finOrigVO.asBigDecimal("RECDESP"));
			// Rounding can make the two parts differ from the original value, and the difference
			// is added to the origin's VLRDESDOB; for 500 split into 299.99 and 200, 0.01 is
			// added.
			BigDecimal vlrDiferenca = vlrLiquido.subtract(vlrBaixa.add(vlrAberto));

			if (!BigDecimalUtil.isEmpty(vlrDiferenca)) {
				PersistentLocalEntity financeiro = dwfFacade.findEntityByPrimaryKey("Financeiro", new Object[] { nuFinOrig });
				DynamicVO finVO = (DynamicVO)financeiro.getValueObject();

				finVO.setProperty("VLRDESDOB", finVO.asBigDecimal("VLRDESDOB").add(vlrDiferenca));
				financeiro.setValueObject((EntityVO) finVO);
			}

			// The origin's RateioRecDesp rows are copied onto the copy's NUFIN, so the settled
			// part keeps the same cost-center percentages.
			if (finDestVO != vo) {
				inserirRateioFinDestino(dwfFacade, finDestVO, nuFinOrig);
			}
		}

		/**
		 * Creates a TGFFRE row only when none exists for this settlement, with TIPACERTO null or
		 * 'F' and the same non-empty keys. The keys are written into the WHERE as number text
		 * while NUACERTO is bound, so nuFin 123 alone gives "... AND NUFIN = 123".
		 */
		private void inserirTGFFRE(BigDecimal nuNota, BigDecimal nuFinOrig, BigDecimal nuFin, BigDecimal nuAcerto) throws Exception {
            StringBuffer where = new StringBuffer();

            where.append("NUACERTO = ? AND (TIPACERTO IS NULL OR TIPACERTO = 'F')");
            
            if (!BigDecimalUtil.isEmpty(nuNota)) {
                where.append(" AND NUNOTA = ");
                where.append(nuNota);
            }
            
            if (!BigDecimalUtil.isEmpty(nuFinOrig)) {
                where.append(" AND NUFINORIG = ");
                where.append(nuFinOrig);
            }
            
            if (!BigDecimalUtil.isEmpty(nuFin)) {
                where.append(" AND NUFIN = ");
                where.append(nuFin);
            }

            Collection<DynamicVO> acertoFrete = dwfFacade.findByDynamicFinderAsVO(new FinderWrapper("AcertoFrete", where.toString(), new Object[] { nuAcerto }));

            if (acertoFrete.isEmpty()) {
                DynamicVO freVO = (DynamicVO)dwfFacade.getDefaultValueObjectInstance("AcertoFrete");
    
                freVO.setProperty("NUACERTO", nuAcerto);
                
                if (!BigDecimalUtil.isEmpty(nuNota)) {
                    freVO.setProperty("NUNOTA", nuNota);
                }
                
                if (!BigDecimalUtil.isEmpty(nuFinOrig)) {
                    freVO.setProperty("NUFINORIG", nuFinOrig);
                }
                
                if (!BigDecimalUtil.isEmpty(nuFin)) {
                    freVO.setProperty("NUFIN", nuFin);
                }
                
                // New link rows are always of type 'F' and record the current user and time.
                freVO.setProperty("CODUSU", AuthenticationInfo.getCurrent().getUserID());
                freVO.setProperty("DHALTER", TimeUtils.getNow());
                freVO.setProperty("TIPACERTO", "F");
    
                dwfFacade.createEntity("AcertoFrete", (EntityVO)freVO);
            }
		}

		/**
		 * Sums VALOR per CODCENCUS over the OC notes, given through an IN clause in place of the
		 * placeholder comment, and writes one RateioRecDesp per center with its percentage of the
		 * total. For values 1, 1 and 1 the first two get 33.333333 and the last gets 100 -
		 * 66.666666 = 33.333334.
		 */
		private void ratearCentroCusto(BigDecimal nuFin, BigDecimal codNat, String rateioPor, JdbcWrapper jdbc) throws Exception {
			NativeSql queFretePorCenCusto = null;

			try {
				queFretePorCenCusto = new NativeSql(jdbc, PagamentoFreteOCSPBean.class, "sql/queFretePorCenCusto.sql");

				queFretePorCenCusto.replaceSQLComment("${INCLUIDO NO CODIGO}", " " + SQLUtils.buildINClauseByValues("NUNOTA", this.listaNotasCenCus));
				queFretePorCenCusto.setNamedParameter("RATEIOPOR", rateioPor);

				ResultSet rsFretePorCenCusto = queFretePorCenCusto.executeQuery();
				BigDecimal vlrTotal = BigDecimal.ZERO;
				BigDecimal percAcumulado = BigDecimal.ZERO;
				// The LinkedHashMap keeps the centers in row order, which decides which center is
				// last and takes the remainder.
				Map<BigDecimal, BigDecimal> centroResultado = new LinkedHashMap<BigDecimal, BigDecimal>();

				while (rsFretePorCenCusto.next()) {
					vlrTotal = vlrTotal.add(rsFretePorCenCusto.getBigDecimal("VALOR"));
					centroResultado.put(rsFretePorCenCusto.getBigDecimal("CODCENCUS"), rsFretePorCenCusto.getBigDecimal("VALOR"));
				}

				// The result set is closed here because the finally block only releases the
				// statement.
				rsFretePorCenCusto.close();

				// A zero total writes no split rows, which also avoids dividing by zero.
				if (!BigDecimalUtil.isEmpty(vlrTotal)) {
					int contador = 1;
					BigDecimal codCencus, valor, percentual;

					for (Map.Entry<BigDecimal, BigDecimal> entry : centroResultado.entrySet()) {
						codCencus = entry.getKey();
						valor = entry.getValue();
						percentual = BigDecimalUtil.getRounded(valor.divide(vlrTotal, BigDecimalUtil.MATH_CTX).multiply(new BigDecimal(100), BigDecimalUtil.MATH_CTX), 6);

						// the last center takes the remainder so the total is exactly 100
						if (contador == centroResultado.size()) {
							percentual = BigDecimalUtil.getRounded(BigDecimalUtil.CEM_VALUE.subtract(percAcumulado), 6);
						} else {
							percAcumulado = percAcumulado.add(percentual);
						}

						DynamicVO ratVO = (DynamicVO)dwfFacade.getDefaultValueObjectInstance("RateioRecDesp");

						ratVO.setProperty("ORIGEM", "F");
						ratVO.setProperty("NUFIN", nuFin);
						ratVO.setProperty("CODNAT", codNat);
						ratVO.setProperty("CODPROJ", BigDecimal.ZERO);
						ratVO.setProperty("CODCENCUS", codCencus);
						ratVO.setProperty("PERCRATEIO", percentual);

						dwfFacade.createEntity("RateioRecDesp", (EntityVO)ratVO);

						contador++;
					}
				}
			} finally {
			    NativeSql.releaseResources(queFretePorCenCusto);
			}
		}

		/**
		 * Each RateioRecDesp of the origin is copied field by field with the copy's NUFIN, keeping
		 * ORIGEM, CODNAT, CODPROJ, CODCENCUS and PERCRATEIO.
		 */
		private void inserirRateioFinDestino(EntityFacade dwfEntity, DynamicVO finDestVO, BigDecimal nuFinOrig) throws Exception {
			Collection<DynamicVO> quePesTGFCAB = dwfEntity.findByDynamicFinderAsVO(new FinderWrapper("RateioRecDesp", "this.NUFIN = ?", new Object[] { nuFinOrig }));

			for (DynamicVO quePesTGFCABVO : quePesTGFCAB) {
				DynamicVO ratVO = (DynamicVO)dwfEntity.getDefaultValueObjectInstance("RateioRecDesp");

				ratVO.setProperty("ORIGEM", quePesTGFCABVO.asString("ORIGEM"));
				ratVO.setProperty("NUFIN", finDestVO.asBigDecimal("NUFIN"));
				ratVO.setProperty("CODNAT", quePesTGFCABVO.asBigDecimal("CODNAT"));
				ratVO.setProperty("CODPROJ", quePesTGFCABVO.asBigDecimal("CODPROJ"));
				ratVO.setProperty("CODCENCUS", quePesTGFCABVO.asBigDecimal("CODCENCUS"));
				ratVO.setProperty("PERCRATEIO", quePesTGFCABVO.asBigDecimal("PERCRATEIO"));

				dwfEntity.createEntity("RateioRecDesp", (EntityVO)ratVO);
			}
		}

		/**
		 * Multiplies the twelve value fields by indice and rounds each to 2 decimals, with nulls
		 * counted as zero; desfazerAcerto adds the same twelve fields back together to undo a
		 * split.
		 */
		private void aplicarIndice(BigDecimal indice, DynamicVO finVO) {
			finVO.setProperty("VLRDESDOB", BigDecimalUtil.getRounded(finVO.asBigDecimalOrZero("VLRDESDOB").multiply(indice), 2));
			finVO.setProperty("VLRMULTA", BigDecimalUtil.getRounded(finVO.asBigDecimalOrZero("VLRMULTA").multiply(indice), 2));
			finVO.setProperty("VLRJURO", BigDecimalUtil.getRounded(finVO.asBigDecimalOrZero("VLRJURO").multiply(indice), 2));
			finVO.setProperty("DESPCART", BigDecimalUtil.getRounded(finVO.asBigDecimalOrZero("DESPCART").multiply(indice), 2));
			finVO.setProperty("VLRVENDOR", BigDecimalUtil.getRounded(finVO.asBigDecimalOrZero("VLRVENDOR").multiply(indice), 2));
			finVO.setProperty("VLRDESC", BigDecimalUtil.getRounded(finVO.asBigDecimalOrZero("VLRDESC").multiply(indice), 2));
			finVO.setProperty("VLRIRF", BigDecimalUtil.getRounded(finVO.asBigDecimalOrZero("VLRIRF").multiply(indice), 2));
			finVO.setProperty("VLRISS", BigDecimalUtil.getRounded(finVO.asBigDecimalOrZero("VLRISS").multiply(indice), 2));
			finVO.setProperty("VLRINSS", BigDecimalUtil.getRounded(finVO.asBigDecimalOrZero("VLRINSS").multiply(indice), 2));
			finVO.setProperty("CARTAODESC", BigDecimalUtil.getRounded(finVO.asBigDecimalOrZero("CARTAODESC").multiply(indice), 2));
			finVO.setProperty("VLRMULTAEMBUT", BigDecimalUtil.getRounded(finVO.asBigDecimalOrZero("VLRMULTAEMBUT").multiply(indice), 2));
			finVO.setProperty("VLRJUROEMBUT", BigDecimalUtil.getRounded(finVO.asBigDecimalOrZero("VLRJUROEMBUT").multiply(indice), 2));
		}
	}

	/**
	 * Gson target for the "data" member, so field names must match the JSON keys. empresa filters
	 * the notes query while codEmp is written on the generated Financeiro rows.
	 */
	private static class AcertarRequest {
		/**
		 * Grid rows keyed by column name: selectedFretesOC needs CODEMP, ORDEMCARGA and
		 * CODPARCMATRIZ; selectedFrete needs NUFIN; selectedAbastec needs NUNOTA, VLRNOTA and
		 * CODCENCUS; selectedFretesPautado needs NUNOTA.
		 */
		private ArrayList<Map<String, BigDecimal>> selectedFretesOC, selectedFrete, selectedAbastec, selectedFretesPautado;

		private BigDecimal totFrete;
		private BigDecimal totAbastecimento;
		private BigDecimal totFretePautado;
		private BigDecimal totFinan;
		private BigDecimal vlrAcerto;
		private Timestamp dtNeg;
		private BigDecimal nuNota;
		private String serie;
		private String chvCte;
		private BigDecimal cfop;
		private Timestamp dtNegPautado;
		private BigDecimal nuNotaPauta;
		private String seriePauta;
		private String chvCtePauta;

		private BigDecimal codParcMatriz, codEmp, codNat, codTipOper, codTipOperBaixa, codTipOperBaixaRec, codParcTransp, codVei, ordemCarga, empresa;
		private Timestamp dtVecto, dtIni, dtFim;
        /**
         * Null criteria adds no conditions to the notes query.
         */
        public CRUDUtils.Criteria criteria;

		private BigDecimal cidadeIniCTe;
		private BigDecimal cidadeFimCTe;
	}
}
