/*
 * Rebuilds the consolidated margin table TGFMGC for the consolidation settings stored in TGFCMV.
 * lerConfiguracoesConsolidacao reads the settings that are due and turns each row into a
 * ConfigConsolidacao. processaConfigConsolidacao then walks day by day from a computed start date
 * up to now, asks MargemContribuicaoHelper for each day's margins, and batches them into
 * TGFMGC_TMP, dropping duplicate keys. Under the write lock of GerenteOnLineHelper it deletes the
 * old TGFMGC rows for the period and calls STP_EFETIVA_CONSOLIDACAO_GOL, then stamps the last and
 * next run times in TGFCMV. A shared InfoConsolidacaoGOL map tracks each running setting so it can
 * be listed, cancelled between days, or tagged with its error.
 */
package br.com.meldaria.mgecomercial.model.facades;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.comercial.gerenteonline.GerenteOnLineConfig;
import br.com.meldaria.modelcore.comercial.gerenteonline.GerenteOnLineHelper;
import br.com.meldaria.modelcore.comercial.gerenteonline.MargemContribuicaoHelper;
import br.com.meldaria.modelcore.comercial.gol.AgendadorConsolidacaoGOL;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.JdbcUtils;
import com.meldaria.util.TimeUtils;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;

import org.jdom.Element;

public class ConsolidadorGerenteOnlineHelper {
	/**
	 * Values of the TIPCONFIG column as read into ConfigConsolidacao.tipoConfig; since getInt
	 * yields 0 for SQL NULL, a null TIPCONFIG counts as fixed.
	 */
	private static final int CONFIGURACAO_CONSOLIDACAO_FIXA = 0;
	private static final int CONFIGURACAO_CONSOLIDACAO_VARIAVEL = 1;
	private JdbcWrapper jdbc;
	/**
	 * Read once per helper from the com.gol.vendedor.item parameter;
	 * ConfigConsolidacao.gerenteOnlineConfig uses it to choose whether the seller is grouped from
	 * the item or from the header.
	 */
	private boolean paramVendedorItem;
	
	/**
	 * Leaves jdbc null and paramVendedorItem false, so only the methods that open their own
	 * session can work on an instance built this way.
	 */
	public ConsolidadorGerenteOnlineHelper() throws Exception {
	}

	public ConsolidadorGerenteOnlineHelper(JdbcWrapper jdbc) throws Exception {
		this.jdbc = jdbc;
		initParametrosGerais();
	}
	
	private void initParametrosGerais() throws Exception {
		paramVendedorItem = (boolean) MGECoreParameter.getParameter("com.gol.vendedor.item");	
	}
    
    /**
     * Registers the run in InfoConsolidacaoGOL first; putError, atualizaDataHoraUltimaExecucao and
     * the invalidation checks all read that entry, so it must exist before the try block and be
     * removed only at the very end.
     */
    public void processaConfigConsolidacao(ConfigConsolidacao config) throws Exception {
    	InfoConsolidacaoGOL.getinstance().putConfig(config.codConfig, new InfoExecucaoConsolidacao(config));    			
    	boolean erro = false;
    	try {  		
    		// The temporary table is emptied before each run; a failure here is only printed, so
    		// the run continues with whatever the table held.
    		truncateTabelaTemporaria();						    	
			GerenteOnLineConfig gerenteOnLineConfig = config.gerenteOnlineConfig();
			MargemContribuicaoHelper margemContribuicaoHelper = new MargemContribuicaoHelper(jdbc, gerenteOnLineConfig);
			// Turns on purchase lookup in the margin helper for consolidation runs.
			margemContribuicaoHelper.setBuscarCompras(true);
			Timestamp dtInicial = getDataInicial(config);			
			Timestamp dtFinal = TimeUtils.getNow();
			// Copied so the day cursor can advance while dtInicial keeps the start date needed
			// later for the deletion range.
			Timestamp dtTemp = new Timestamp(dtInicial.getTime());		
			NativeSql queryInsertTmp = new NativeSql(jdbc, this.getClass(), "queInsertConsolidacaoMargemTMP.sql");
			// Rows are sent every 10000 additions on reused statements; rows left over below that
			// size stay pending until flushBatchTail.
			queryInsertTmp.setBatchUpdateSize(10000);
			queryInsertTmp.setReuseStatements(true);
			// Shared across all days of the run, so a key seen on an earlier day also makes a
			// later row with the same key be skipped.
			Set<String> chaves = new HashSet<String>();
			// Inclusive of the current day: starting 1 March 00:00 with now at 3 March 14:00, the
			// loop runs for 1, 2 and 3 March, three iterations.
			while (!dtTemp.after(dtFinal)) {			
				// Checked before each day; returning here still runs the finally block, which
				// skips the timestamp updates because the run is flagged invalid.
				if (InfoConsolidacaoGOL.getinstance().isInvalid(config.codConfig)){
					return;
				}
				
				Map<String, Map> margem = margemContribuicaoHelper.getMargemContribuicao(gerenteOnLineConfig, dtTemp,  GerenteOnLineHelper.getDayEnd(dtTemp), "DIA");
				insereTabelaTmp(config.codConfig, margem, queryInsertTmp, chaves);
				dtTemp = new Timestamp(TimeUtils.add(dtTemp.getTime(), 1, Calendar.DAY_OF_MONTH));
				// Adds 10 ms per day, so a five-year first run of about 1826 days spends roughly
				// 18 seconds sleeping.
				Thread.sleep(10);
			}
			// Must run before the transfer, or the last partial batch would not be in TGFMGC_TMP
			// when the procedure runs.
			queryInsertTmp.flushBatchTail();
		
			// Deletion and transfer run while holding the write side of the shared read-write
			// lock, so they cannot overlap any other holder of either side of that lock.
			Lock writeLock = GerenteOnLineHelper.readWriteLock.writeLock();					
			writeLock.lock();
			try {
				// The deletion uses its own session from the DWF facade, while the transfer uses
				// this helper's jdbc.
				excluirRegistrosConsolidacao(config, dtInicial);					
				transfereDadosDaTabelaTmp(config.codConfig);
			} finally {
				writeLock.unlock();
			}
			
			// Cleanup of rows older than the variable window happens outside the write lock and
			// only when this parameter is set.
			if (MGECoreParameter.getParameterAsBoolean("limpar.registros.consolidacao.variavel")) {				
				limpaRegistrosAntigosConsolidacaoVariavel(config);
			}
				
			
		} catch (Exception e) {
			// Errors are recorded in the shared entry rather than rethrown, so the caller does not
			// see the failure.
			erro = true;
			InfoConsolidacaoGOL.getinstance().putError(config.codConfig, e);
			e.printStackTrace();
		} finally {						
			// Timestamps and the next schedule are written after a failure or after a run that was
			// not invalidated; a cancelled run leaves TGFCMV untouched so it is picked up again as
			// due.
			if (erro || !InfoConsolidacaoGOL.getinstance().isInvalid(config.codConfig)) {
				atualizaDataHoraUltimaExecucao(config);
				agendaProximaExecucao(config);				
			}
			// Runs last because atualizaDataHoraUltimaExecucao reads startTime from this entry.
			InfoConsolidacaoGOL.getinstance().removeConfig(config.codConfig);
		}     	
    }

    
    /**
     * Only for variable settings: deletes every reference before the start of the window month,
     * e.g. qtdMesesConsolidar 3 and now 20 June gives 1 March, so rows referenced in February and
     * earlier go.
     */
    private void limpaRegistrosAntigosConsolidacaoVariavel(ConfigConsolidacao config) throws Exception {
		if (config.tipoConfig != CONFIGURACAO_CONSOLIDACAO_VARIAVEL) {
			return;
		}
		
		excluirRegistrosConsolidacao(null, getDataPrimeiraExecucaoConsolidacaoVariavel(config), config.codConfig);
	}


	/**
	 * Writes the next run time through this helper's jdbc; lerConfiguracoesConsolidacao selects
	 * the setting again once that time has passed.
	 */
	private void agendaProximaExecucao(ConfigConsolidacao config) throws Exception {
    	Date proximaExecucao = getDataHoraProximaExecucao(config);	    		    	
    	
    	NativeSql updateSql = null;    	
    	try {
    		updateSql = new NativeSql(jdbc);
    		updateSql.appendSql(" UPDATE TGFCMV SET DHPROXEXEC = :DHPROXEXEC WHERE CODCONFIG = :CODCONFIG "); 		
    		updateSql.setNamedParameter("CODCONFIG", config.codConfig);
    		updateSql.setNamedParameter("DHPROXEXEC", new Timestamp(proximaExecucao.getTime()));
    		updateSql.executeUpdate();
    	} finally {
    		NativeSql.releaseResources(updateSql);
    	}	
		
	}

	/**
	 * Derives the next run from the two configured schedule hours using the scheduler's default
	 * clock.
	 */
	public static Date getDataHoraProximaExecucao(ConfigConsolidacao config) {
		return AgendadorConsolidacaoGOL.getDataHoraProximaExecucao(config.horaAgenda1, config.horaAgenda2, AgendadorConsolidacaoGOL.DEFAULT_CLOCK);
	}

    /**
     * Binds one insert per margin row; nullable grouping columns are sent as BigDecimal zero and
     * CONTROLE as a single space, and M3TOTAL is always bound as null.
     */
    private void insereTabelaTmp(Long codConfig, Map<String, Map> margem, NativeSql queryInsert, Set<String> chaves) throws Exception {
		for (Map<String, Object> dadosMargem: margem.values()) {
			String key = geraChave(dadosMargem, codConfig);
			if (chaves.contains(key)) {
				// Duplicates are only printed to standard output and not counted or reported
				// elsewhere.
				System.out.println("[Linha ignorada consolidacao]: " + dadosMargem);
				continue;
			}
			
			chaves.add(key);
			queryInsert.setNamedParameter("CODCONFIG", codConfig);
			queryInsert.setNamedParameter("CODEMP", dadosMargem.get("CODEMP"));
			queryInsert.setNamedParameter("REFERENCIA", dadosMargem.get("REFERENCIA"));
			queryInsert.setNamedParameter("CODPROD", dadosMargem.get("CODPROD"));
			setNamedParameterWithDefaultValue(queryInsert, "CONTROLE", dadosMargem, " ");
			setNamedParameterWithDefaultValue(queryInsert, "CODVEND", dadosMargem);
			setNamedParameterWithDefaultValue(queryInsert, "CODPARC", dadosMargem);
			setNamedParameterWithDefaultValue(queryInsert, "CODCENCUS", dadosMargem);
			setNamedParameterWithDefaultValue(queryInsert, "CODNAT", dadosMargem);
			setNamedParameterWithDefaultValue(queryInsert, "CODPROJ", dadosMargem);
			setNamedParameterWithDefaultValue(queryInsert, "CODTIPOPER", dadosMargem);
			setNamedParameterWithDefaultValue(queryInsert, "CODLOCALORIG", dadosMargem);
			setNamedParameterWithDefaultValue(queryInsert, "CODTIPVENDA", dadosMargem);
			// The source keys differ from the column names for CUSTOVAR, CUSTOGER and VALORVENDA,
			// which come from CUSTOVARIAVEL, CUSTOGERENCIAL and FATURAMENTO.
			queryInsert.setNamedParameter("CUSTOVAR", dadosMargem.get("CUSTOVARIAVEL"));
			queryInsert.setNamedParameter("CUSTOGER", dadosMargem.get("CUSTOGERENCIAL"));
			queryInsert.setNamedParameter("PARTCUSTOFIXO",dadosMargem.get("PARTCUSTOFIXO"));
			queryInsert.setNamedParameter("VALORVENDA", dadosMargem.get("FATURAMENTO"));
			queryInsert.setNamedParameter("LUCRO", dadosMargem.get("LUCRO"));
			queryInsert.setNamedParameter("MARGEMCONTRIB", dadosMargem.get("MARGEMCONTRIB"));
			queryInsert.setNamedParameter("QTDNEGTOTAL", dadosMargem.get("QTDNEGTOTAL"));
			queryInsert.setNamedParameter("QTDNOTASTOTAL", dadosMargem.get("QTDNOTASTOTAL"));
			queryInsert.setNamedParameter("PESOLIQTOTAL", dadosMargem.get("PESOLIQTOTAL"));
			queryInsert.setNamedParameter("PESOBRUTOTOTAL", dadosMargem.get("PESOBRUTOTOTAL"));
			queryInsert.setNamedParameter("M3TOTAL", null);
			queryInsert.setNamedParameter("PIS", dadosMargem.get("PIS"));
			queryInsert.setNamedParameter("COFINS", dadosMargem.get("COFINS"));
			queryInsert.setNamedParameter("GOLSINAL", dadosMargem.get("GOLSINAL"));
			queryInsert.setNamedParameter("GOLDEV", dadosMargem.get("GOLDEV"));
			queryInsert.setNamedParameter("RECDESP", dadosMargem.get("RECDESP"));
			queryInsert.addBatch();
		}
	}

    /**
     * Joins sixteen fields with colons; null numeric fields become the text 0.0 while REFERENCIA,
     * CONTROLE and RECDESP are concatenated as they are, so a null there becomes the text null.
     * For example CODTIPVENDA null, codConfig 5 and CODEMP 1 start the key as 0.0:5:1.
     */
    public String geraChave(Map<String, Object> dadosMargem, Long codConfig) {
		return   ((dadosMargem.get("CODTIPVENDA") == null ? 0.0 : dadosMargem.get("CODTIPVENDA")) + ":" 
				+ codConfig + ":" 
				+ (dadosMargem.get("CODEMP") == null ? 0.0 : dadosMargem.get("CODEMP")) + ":" 
				+ dadosMargem.get("REFERENCIA") + ":" 
				+ (dadosMargem.get("CODPROD") == null ? 0.0 : dadosMargem.get("CODPROD")) + ":" 
				+ dadosMargem.get("CONTROLE") + ":" 
				+ (dadosMargem.get("CODVEND") == null ? 0.0 : dadosMargem.get("CODVEND"))+ ":" 
				+ (dadosMargem.get("CODPARC") == null ? 0.0 : dadosMargem.get("CODPARC")) + ":" 
				+ (dadosMargem.get("CODCENCUS") == null ? 0.0 : dadosMargem.get("CODCENCUS")) + ":" 
				+ (dadosMargem.get("CODNAT") == null ? 0.0 : dadosMargem.get("CODNAT")) + ":" 
				+ (dadosMargem.get("CODPROJ") == null ? 0.0 : dadosMargem.get("CODPROJ")) + ":" 
				+ (dadosMargem.get("CODTIPOPER") == null ? 0.0 : dadosMargem.get("CODTIPOPER")) + ":" 
				+ (dadosMargem.get("CODLOCALORIG") == null ? 0.0 : dadosMargem.get("CODLOCALORIG")) + ":" 
				+ (dadosMargem.get("GOLSINAL") == null ? 0.0 : dadosMargem.get("GOLSINAL")) + ":"
				+ (dadosMargem.get("GOLDEV") == null ? 0.0 : dadosMargem.get("GOLDEV")) + ":" 
				+ dadosMargem.get("RECDESP")
		);
	}

    
    /**
     * Runs the stored procedure with no arguments on this helper's connection; the caller invokes
     * it inside the write lock and right after the old rows are deleted.
     */
    public void transfereDadosDaTabelaTmp(Long codConfig) throws Exception {
    	Connection conn = jdbc.getConnection();
 		CallableStatement callable = conn.prepareCall("{call STP_EFETIVA_CONSOLIDACAO_GOL()}");
 		callable.execute();
 		callable.close();
	}

    
	/**
	 * Exceptions are caught and printed, so callers cannot tell whether the table was emptied.
	 */
	public void truncateTabelaTemporaria() {
		try {
			NativeSql truncateTmpMGCsql = new NativeSql(jdbc);
			truncateTmpMGCsql.appendSql("TRUNCATE TABLE TGFMGC_TMP");
			truncateTmpMGCsql.executeUpdate();
		} catch (Exception e) {
			e.printStackTrace();
		} 		
	}
	
	/**
     * realiza a exclusão do calculo efetuado
     * @throws Exception
     */
    private void excluirRegistrosConsolidacao(ConfigConsolidacao config, Timestamp dtInicial) throws Exception {   	
    	// A setting that never ran loses all its consolidated rows; otherwise only references from
    	// dtInicial onward are deleted.
    	if (config.dhUltExec == null) { 
    		excluirRegistrosConsolidacao(config.codConfig);
    	} else {
    		excluirRegistrosConsolidacao(dtInicial, null, config.codConfig);
    	} 	    	
    }
    
        
	/**
     * realiza a exclusão do calculo efetuado
     * @throws Exception
     */
    private void excluirRegistrosConsolidacao(Date dtInicial, Date dtFinal, Long codConfig) throws Exception {   	
    	// Opens a separate session and closes it in the finally block, independent of this
    	// helper's jdbc.
    	JdbcWrapper jdbc = null;
		ResultSet rs = null;
		NativeSql queRefs = null;
    	try {
    		jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
    		queRefs = new NativeSql(jdbc);
			// Distinct references are collected first and then deleted one reference per DELETE
			// statement.
			queRefs.appendSql("SELECT DISTINCT REFERENCIA FROM TGFMGC WHERE CODCONFIG = :CODCONFIG ");
			// Callers in this class pass at most one bound: a lower bound kept with >= or an upper
			// bound kept with <.
			if (dtInicial != null) {
				queRefs.appendSql(" AND REFERENCIA >= :REFERENCIA ");
				queRefs.setNamedParameter("REFERENCIA", dtInicial);
			}
		
			if (dtFinal != null) {
				queRefs.appendSql(" AND REFERENCIA < :REFERENCIA ");
				queRefs.setNamedParameter("REFERENCIA", dtFinal);
			}
			
			queRefs.setNamedParameter("CODCONFIG", codConfig);
			rs = queRefs.executeQuery();
			while (rs.next()){							
				NativeSql deleteMGCsql = null;
				try {
					deleteMGCsql = new NativeSql(jdbc);					
					deleteMGCsql.appendSql("DELETE FROM TGFMGC WHERE REFERENCIA = :REFERENCIA AND CODCONFIG = :CODCONFIG ");					
					deleteMGCsql.setNamedParameter("REFERENCIA", rs.getTimestamp(1));	
					deleteMGCsql.setNamedParameter("CODCONFIG", codConfig);					
					deleteMGCsql.executeUpdate(); 
				} finally {
					NativeSql.releaseResources(deleteMGCsql);
				}
			}
    	} finally {
    		JdbcUtils.closeResultSet(rs);
    		NativeSql.releaseResources(queRefs);
    		JdbcWrapper.closeSession(jdbc);       		
    	}
    }
    
    
    /**
     * realiza a exclusão do calculo efetuado
     * @throws Exception
     */
    private void excluirRegistrosConsolidacao(Long codConfig) throws Exception {   	
    	excluirRegistrosConsolidacao(null, null, codConfig);    
    }
	


  	private void atualizaDataHoraUltimaExecucao(ConfigConsolidacao config) throws Exception {
  		// Elapsed minutes are truncated and then one is added, so 0 seconds gives 1 and 90 seconds
  		// gives 2; the start time comes from the shared entry, which must still be registered.
  		Long tempoProcessamentoMintuos = TimeUnit.MINUTES.convert(System.currentTimeMillis() - InfoConsolidacaoGOL.getinstance().getConfig(config.codConfig).startTime, TimeUnit.MILLISECONDS) + 1;   					
		
  		NativeSql updateSql = null;
		JdbcWrapper jdbc = null;
		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			updateSql = new NativeSql(jdbc);					
			updateSql.appendSql("UPDATE TGFCMV SET DHULTEXEC = :DATENOW, TEMPOPROCESSAMENTO = :TEMPOPROCESSAMENTO WHERE CODCONFIG = :CODCONFIG ");
			updateSql.setNamedParameter("CODCONFIG", config.codConfig);
			updateSql.setNamedParameter("DATENOW", TimeUtils.getNow());
			updateSql.setNamedParameter("TEMPOPROCESSAMENTO", tempoProcessamentoMintuos);
			updateSql.executeUpdate();
		} finally {
			NativeSql.releaseResources(updateSql);					
			JdbcWrapper.closeSession(jdbc);
		}		
	}

	/**
	 * Grouping columns absent from the margin row are stored as zero.
	 */
	private void setNamedParameterWithDefaultValue(NativeSql queryInsert, String columnName, Map<String, Object> dadosMargem) {
		setNamedParameterWithDefaultValue(queryInsert, columnName, dadosMargem, BigDecimal.ZERO);
	}
	
	/**
	 * Binds the row's value when present, otherwise the supplied default.
	 */
	private void setNamedParameterWithDefaultValue(NativeSql queryInsert, String columnName,	Map<String, Object> dadosMargem, Object value) {
		if (dadosMargem.get(columnName) != null) {
			queryInsert.setNamedParameter(columnName, dadosMargem.get(columnName));
		} else {
			queryInsert.setNamedParameter(columnName, value);
		}
	}
   
    public List<ConfigConsolidacao> lerConfiguracoesConsolidacao() throws Exception {    	
    	List<ConfigConsolidacao> list = new ArrayList<ConfigConsolidacao>(); 
    	
    	NativeSql pstm = new NativeSql(jdbc);
    	
		pstm.appendSql("SELECT ");
		pstm.appendSql("    TGFCMV.* ");
		pstm.appendSql("FROM ");
		pstm.appendSql("    TGFCMV ");
		pstm.appendSql("WHERE AUTOMATICO != 'I' ");
		pstm.appendSql("AND (HORAAGENDA1 IS NOT NULL OR HORAAGENDA2 IS NOT NULL) ");
		pstm.appendSql("AND (DHULTEXEC IS NULL OR DHPROXEXEC IS NULL OR DHPROXEXEC < :DHEXEC) "); 
     
		pstm.setNamedParameter("DHEXEC", TimeUtils.getNow());
		
		ResultSet rs = pstm.executeQuery();

		while (rs.next()){	
			list.add(buildConfigConsolidacao(rs));
		}    	
   
       
        return list;
    }

	/**
	 * Yes/no columns are true only for the exact text S; getInt gives 0 for SQL NULL, while
	 * getBigDecimal keeps null, which gerenteOnlineConfig replaces with zero for PERCCUSTOFIX and
	 * TEMCOMISSAO.
	 */
	private ConfigConsolidacao buildConfigConsolidacao(ResultSet rs) throws Exception {
		ConfigConsolidacao config = new ConfigConsolidacao();
		config.codConfig = rs.getLong("CODCONFIG");
		config.descricao = rs.getString("DESCRICAO");
		config.codUsu = rs.getString("CODUSU"); 
		config.dhUltExec = rs.getTimestamp("DHULTEXEC"); 
		config.dhAlter = rs.getTimestamp("DHALTER");					
		config.agrupaParceiro = "S".equals(rs.getString("AGRUPAPARC"));
		config.agrupaVendedor = "S".equals(rs.getString("AGRUPAVENDEDOR"));
		config.agrupaCencus = "S".equals(rs.getString("AGRUPACENCUS"));
		config.agrupaNatureza = "S".equals(rs.getString("AGRUPANATUREZA"));					
		config.agrupaProjeto = "S".equals(rs.getString("AGRUPAPROJETO"));
		config.agrupaTop = "S".equals(rs.getString("AGRUPATOP"));
		config.agrupaLocal = "S".equals(rs.getString("AGRUPALOCAL"));
		config.agrupaSubtipVen = "S".equals(rs.getString("AGRUPASUBTIPVEN"));						
		config.tipDtVen = rs.getInt("TIPDTVEN");
		config.tipDtCom = rs.getInt("TIPDTCOM");
		config.tipDtDevVen = rs.getInt("TIPDTDEVVEN");
		config.tipDtDevCom = rs.getInt("TIPDTDEVCOM");
		config.tipDtGastoFix = rs.getInt("TIPDTGASTOFIX");
		config.tipoCusto = rs.getInt("TIPOCUSTO");
		config.impRetNota = rs.getString("IMPRETNOTA");
		config.formGastoFix = rs.getInt("FORMGASTOFIX");
		config.ratGastoFix = rs.getBigDecimal("RATGASTOFIX");
		config.perCustoFix = rs.getBigDecimal("PERCUSTOFIX");
		config.comissaoPor = rs.getInt("COMISSAOPOR");
		config.percComissao = rs.getBigDecimal("PERCCOMISSAO");
		config.temComissao = rs.getBigDecimal("TEMCOMISSAO");
		config.horaAgenda1 = rs.getString("HORAAGENDA1");
		config.horaAgenda2 = rs.getString("HORAAGENDA2");
		config.intervaloAtualizacao = rs.getInt("INTERVALOATUALIZACAO");
		config.tipoConfig = rs.getInt("TIPCONFIG");
		config.dataInicialConsolidacaoFixa = rs.getTimestamp("DTCONS");
		config.qtdMesesConsolidar = rs.getInt("QTDMESESCONSOLIDAR");
		config.tipFatPer = rs.getBigDecimal("TIPFATPER");
		config.usaConfigNatRecDesp = "S".equals(rs.getString("USACONFNATRECDESP"));
		
		return config;
	}

	/**
	 * Per-run status kept in InfoConsolidacaoGOL; being an inner class, it is created through the
	 * helper running the consolidation.
	 */
	class InfoExecucaoConsolidacao {
		long codConfig;
		String descricao;
		
		public InfoExecucaoConsolidacao(ConfigConsolidacao config) {
			super();
			this.codConfig  = config.codConfig;
			this.descricao  = config.descricao;
		}

		/**
		 * Captured at construction, which processaConfigConsolidacao does right before the run
		 * starts; both elapsed-time figures are measured from it.
		 */
		transient long startTime = System.currentTimeMillis();
		long tempoExecucao;
		int status; // 1 - Erro
		String erro;
		/**
		 * Set by invalidate and polled once per day by the consolidation loop.
		 */
		transient AtomicBoolean isInvalid = new AtomicBoolean(false);
	}
	
	static class InfoConsolidacaoGOL {
		/**
		 * Created on first call to getinstance and held for the life of the class, so every helper
		 * shares one map keyed by codConfig.
		 */
		private static InfoConsolidacaoGOL instance;
		private Map<Long, InfoExecucaoConsolidacao> info = new HashMap<Long, InfoExecucaoConsolidacao>();
		
		public static InfoConsolidacaoGOL getinstance() {
			if (instance == null) {
				instance = new InfoConsolidacaoGOL();
			}
			
			return instance;
		}
		
		public void putConfig(long codConfig, InfoExecucaoConsolidacao config) {
			info.put(codConfig, config);
		}

		/**
		 * Has no effect when the setting is not running, because the entry exists only during
		 * processaConfigConsolidacao.
		 */
		public void invalidate(long codConfig) {
			if (info.get(codConfig) != null) {
				info.get(codConfig).isInvalid.set(true);
			}
		}
		
		public boolean isInvalid(long codConfig) {
			InfoExecucaoConsolidacao i =  info.get(codConfig);
			// An unknown codConfig is reported as valid.
			return i != null && i.isInvalid.get();
		}

		public InfoExecucaoConsolidacao getConfig(long codConfig) {
			return info.get(codConfig);
		}

		public void removeConfig(long codConfig) {
			info.remove(codConfig);
		}

		public List<InfoExecucaoConsolidacao> getInfoConsolidacoes() {
			List<InfoExecucaoConsolidacao> infoList = new ArrayList<InfoExecucaoConsolidacao>();
			Set<Long> infoKeys = info.keySet();
			for (Long infoKey: infoKeys) {
				// Refreshes each entry's elapsed minutes with the same truncate-plus-one rule
				// before returning it.
				info.get(infoKey).tempoExecucao  = TimeUnit.MINUTES.convert(System.currentTimeMillis() - info.get(infoKey).startTime, TimeUnit.MILLISECONDS) + 1;  
				infoList.add(info.get(infoKey)); 
			}
			
			return infoList ;
		}
		
		/**
		 * Renders the full stack trace into text and marks status 1; it expects the entry to be
		 * registered.
		 */
		public void putError(long codConfig, Exception e) {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			PrintStream ps = new PrintStream(baos);
			e.printStackTrace(ps);
			ps.close();
			info.get(codConfig).erro =  baos.toString();
			info.get(codConfig).status = 1;
		}
	}
	
	
	/**
	 * Inner class, so gerenteOnlineConfig can read the outer helper's paramVendedorItem; instances
	 * come from buildConfigConsolidacao.
	 */
	public class ConfigConsolidacao {
		public Long codConfig;
		public String descricao;
		public Timestamp dhUltExec;
		public String codUsu;
		public Timestamp dhAlter;
		public Element consolidacaoPersonalizedFilters;
		
		public boolean agrupaParceiro;
		public boolean agrupaVendedor;
		public boolean agrupaCencus;
		public boolean agrupaNatureza;
		public boolean agrupaProjeto;
		public boolean agrupaTop;
		public boolean agrupaLocal;
		public boolean agrupaSubtipVen;
		
		public int tipDtVen;
		public int tipDtCom;
		public int tipDtDevVen;
		public int tipDtDevCom;
		public int tipDtGastoFix;
		
		public int tipoCusto;
		public String impRetNota;
		public int formGastoFix;
		public BigDecimal ratGastoFix;
		public BigDecimal perCustoFix;
		
		public int comissaoPor;
		public BigDecimal temComissao = BigDecimal.ZERO;
		public BigDecimal percComissao;
		
		public String horaAgenda1;
		public String horaAgenda2;
		
		public int intervaloAtualizacao;
		
		public int tipoConfig;
		public Timestamp dataInicialConsolidacaoFixa;
		public int qtdMesesConsolidar;
		
		public BigDecimal tipFatPer;
		
		public boolean usaConfigNatRecDesp;
    	  
    	/**
    	 * Builds the margin query settings for user zero in consolidation mode; company, product,
    	 * CONTROLE, GOLSINAL, GOLDEV and CODTIPOPER are always grouped, and each agrupa flag adds
    	 * its own column.
    	 */
    	public GerenteOnLineConfig gerenteOnlineConfig() {
    		GerenteOnLineConfig config = new GerenteOnLineConfig();
    		config.setUserID(BigDecimal.ZERO);
    		config.setConsolidacao(true);
    		List<String> groupByFields = new ArrayList<String>();
    		groupByFields.add("ITE.CODEMP");
    		groupByFields.add("ITE.CODPROD");
    		groupByFields.add("ITE.CONTROLE");
    		groupByFields.add("TGFTOP.GOLSINAL");
    		groupByFields.add("TGFTOP.GOLDEV");
			
			if (agrupaParceiro) {
				groupByFields.add("TGFCAB.CODPARC");
			}
			
			if (agrupaVendedor) {
				// The seller is grouped from the item when the vendedor.item parameter is on,
				// otherwise from the header.
				if (paramVendedorItem) {
					groupByFields.add("ITE.CODVEND");					
				} else {
					groupByFields.add("TGFCAB.CODVEND");
				}
			}
			
			if (agrupaCencus) {
				groupByFields.add("TGFCAB.CODCENCUS");			
			}
			
			if (agrupaNatureza) {
				groupByFields.add("TGFCAB.CODNAT");
			}
			
			if (agrupaProjeto) {
				groupByFields.add("TGFCAB.CODPROJ");
			}
			
			groupByFields.add("TGFCAB.CODTIPOPER");
			
			if (agrupaTop) {
				// Grouping by operation type is passed as a flag instead of as a column, since
				// CODTIPOPER is already grouped.
				config.setAgrupaConsolidacaoPorTOP(true);
			}	
			
			if (agrupaLocal) {				
		    	groupByFields.add("ITE.CODLOCALORIG");				
			}					
			
			if (agrupaSubtipVen) {
				groupByFields.add("TGFCAB.CODTIPVENDA");				
			}
			
			config.setGroupByFields(groupByFields);
			config.setParamTipoDataCompra(BigDecimal.valueOf(tipDtCom));
			config.setParamTipoDataVenda(BigDecimal.valueOf(tipDtVen));
			config.setParamTipoDataDevCompra(BigDecimal.valueOf(tipDtDevCom));
			config.setParamTipoDataDevVenda(BigDecimal.valueOf(tipDtDevVen));
			config.setParamDataMargem(BigDecimal.valueOf(tipDtGastoFix));
			config.setParamTipoCusto(tipoCusto);
			config.setParamTipoCustoFixo(BigDecimal.valueOf(formGastoFix));
			config.setParamPercCustoFixo(perCustoFix == null ? BigDecimal.ZERO : perCustoFix);
			config.setParamRateio(ratGastoFix);
			config.setParamConsideraImpostoRetidoNota("S".equals(impRetNota));
			config.setParamTemComissao(temComissao == null ? BigDecimal.ZERO : temComissao);
			config.setParamComissao(BigDecimal.valueOf(comissaoPor));
			config.setParamPercComissao(percComissao);
			config.setCodConfigConsolidacao(codConfig);
			config.setParamFatPersonalizado(tipFatPer);
			config.setParamUsaConfigNatRecDesp(usaConfigNatRecDesp);
			return config;
    	}
	}
	
	
	/**
	 * Picks the first-run start when the setting never ran, otherwise the incremental start, and
	 * truncates the result to the start of its day.
	 */
	@SuppressWarnings("deprecation")
	private Timestamp getDataInicial(ConfigConsolidacao config) throws Exception {
		Timestamp dtInicial = null;
		if (config.dhUltExec == null) {
			dtInicial = getDataPrimeiraExecucao(config);				
		} else {				
			dtInicial = getDataInicialExecucao(config);
		}
		
		return new Timestamp(TimeUtils.getDayStart(dtInicial.getTime()));
	}

	
	
	/**
	 * Retorna a Data Inicial para inicializar a dtAtual com a Data Inicial para
	 * inicio da atualizacao.
	 */
	@SuppressWarnings("deprecation")
	// dtAtual - intervalo (em meses)
	private Timestamp getDataInicialExecucao(ConfigConsolidacao config) {
		// Goes back intervaloAtualizacao months from now; a fixed setting with a start date never
		// goes earlier than that date, e.g. interval 2 on 10 May gives 10 March, raised to 1 April
		// if the fixed date is 1 April.
		Timestamp dataInicialExecucao = new Timestamp(
				TimeUtils.add(TimeUtils.getNow().getTime(), config.intervaloAtualizacao * -1, Calendar.MONTH));
		if (config.tipoConfig != CONFIGURACAO_CONSOLIDACAO_FIXA || config.dataInicialConsolidacaoFixa == null) {
			return dataInicialExecucao;
		}
		
		if (dataInicialExecucao.before(config.dataInicialConsolidacaoFixa)) {
			return config.dataInicialConsolidacaoFixa;
		}
		
		return dataInicialExecucao;
	}


	/**
	 * Retorna a Data Inicial da primeira execucao; sem data fixa configurada,
	 * usa a data atual -5 anos.
	 */
	private  Timestamp getDataPrimeiraExecucao(ConfigConsolidacao config) {
		// Variable settings always start from their rolling window, ignoring DTCONS.
		if (config.tipoConfig == CONFIGURACAO_CONSOLIDACAO_VARIAVEL) {			
			return getDataPrimeiraExecucaoConsolidacaoVariavel(config);						
		}
		
		if (config.dataInicialConsolidacaoFixa == null) {			
			return new Timestamp(TimeUtils.add(TimeUtils.getNow().getTime(), -5, Calendar.YEAR));
		}		
		
		return config.dataInicialConsolidacaoFixa;
	}
	
	
	/**
	 * Subtracts qtdMesesConsolidar months from now and moves to the first day of that month, e.g.
	 * 3 months from 20 June gives 1 March.
	 */
	private Timestamp getDataPrimeiraExecucaoConsolidacaoVariavel(ConfigConsolidacao config) {	
		return new Timestamp(TimeUtils.getMonthStart(TimeUtils.add(TimeUtils.getNow().getTime(), config.qtdMesesConsolidar * -1, Calendar.MONTH)));
	}

	
}
