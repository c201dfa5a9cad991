/*
 * Serves the service calls for a load order (ordem de carga): it lists the load order's invoices,
 * builds a confirmation notice with client and weight data, renders label text files from a
 * template, and confirms the load order. Confirmation confirms the linked production orders first,
 * then generates the invoices' NF-e batch, and marks the load order finished only when every
 * invoice reached status 'L'. Label printing flows from processaEtiqueta through getArquivoModelo
 * and buildEtquetaCfg. buildEtquetaCfg fills one environment per query row via
 * variaveisComNameSpace and stores each file in the HTTP session and in the temporary directory.
 * Each public method opens a JapeSession and a JdbcWrapper, closes both in finally, and rethrows
 * any failure through MGEModelException.throwMe.
 */
package br.com.meldaria.mgecomercial.model.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.BarramentoRegra;
import br.com.meldaria.modelcore.comercial.centrais.CACHelper;
import br.com.meldaria.modelcore.comercial.nfe.ServicosNFeHelper2;
import br.com.meldaria.modelcore.comercial.processors.EnvironmentProcessor;
import br.com.meldaria.modelcore.comercial.processors.PrintModelFunctions;
import br.com.meldaria.modelcore.comercial.processors.TextPlainProcessor;
import br.com.meldaria.modelcore.impressao.ImpressaoUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.SWRepositoryUtils;
import br.com.meldaria.modulemgr.MGESession;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.CustomByteArrayOutputStream;
import com.meldaria.util.FinalWrapper;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.ResourceLock;
import com.meldaria.util.SQLUtils;
import com.meldaria.util.SessionFile;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.UIDGenerator;
import com.meldaria.util.XMLUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import javax.servlet.http.HttpSession;

import org.apache.commons.io.FileUtils;
import org.jdom.Element;

/**
 * Session Bean implementation class PreFaturamentoSPBean
 */
public class PreFaturamentoSPBean implements SessionBean {

	private static final long	serialVersionUID		= -462722466755250483L;
	/**
	 * Prefix for the keys of generated label files; a fresh UID is appended per label, and the
	 * same key names both the session attribute and the temporary file.
	 */
	private static final String	ID_IMPRESSAO_PREFIX	= "br.com.meldaria.mgecomercial.model.facade.PreFaturamentoSPBean.impressaoEtiqueta";
	/**
	 * TIPOIMPRESSAO value that selects first printing by load order; any other value is treated as
	 * a reprint by production order.
	 */
	private static final int IMPESTIQUETA = 1 ;

	/**
	 * Default constructor.
	 */
	public PreFaturamentoSPBean() {

	}
	
	/**
	 * @param contextoServico
	 * @throws MGEModelException
	 */
	public void getFaturasOrdemCarga(ServiceContext contextoServico) throws MGEModelException {
		
		// Both handles start as null so the finally block can close whatever was opened before a
		// failure.
		JapeSession.SessionHandle hnd = null; 
		JdbcWrapper jdbc = null;
		
		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			// The request must carry an ordemCarga element with oc and codempOc; a missing
			// attribute throws and ends up in throwMe.
			Element ordemCargaElem = XMLUtils.getRequiredChild(contextoServico.getRequestBody(), "ordemCarga");
			BigDecimal oc = XMLUtils.getRequiredAttributeAsBigDecimal(ordemCargaElem, "oc" );
			BigDecimal empOC = XMLUtils.getRequiredAttributeAsBigDecimal(ordemCargaElem, "codempOc");
			
			Element faturas = new Element("faturas");
			// Selects note headers whose TIPMOV is not 'F' and that have a TGFROM row tying them
			// to this load order and company; each match becomes one fatura element holding its
			// NUNOTA.
			Collection<DynamicVO> notas = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("CabecalhoNota", "this.TIPMOV <> 'F' AND EXISTS (SELECT 1 FROM TGFROM ROM WHERE ROM.ORDEMCARGA = ? AND ROM.CODEMPOC = ? AND ROM.NUNOTA = this.NUNOTA)", new Object[] { oc, empOC }));

			for (DynamicVO vo : notas) {
				XMLUtils.addContentElement( faturas , "fatura" , vo.asBigDecimal("NUNOTA"));
			}

			// With no matching notes an empty faturas element is still returned.
			contextoServico.getBodyElement().addContent(faturas);
			
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}

		
	}

	/**
	 * Reports whether the load order has TGFROM rows without a note, flagging
	 * faturamentoCancelado, and otherwise summarises its clients, carrier and total weight from
	 * queInfoPreFatura.sql.
	 */
	public void montaAvisoConfirmacaoOrdemCarga(ServiceContext ctx) throws MGEModelException{
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			
			Element paramElem = XMLUtils.getRequiredChild( ctx.getRequestBody(), "param");

			BigDecimal codOC = XMLUtils.getRequiredAttributeAsBigDecimal(paramElem, "codOC");
			BigDecimal codEmpOC = XMLUtils.getRequiredAttributeAsBigDecimal(paramElem, "codEmpOC");

			NativeSql query = new NativeSql(jdbc);
			query.appendSql(" SELECT ");
			query.appendSql("       COUNT(1) ");
			query.appendSql(" FROM ");
			query.appendSql("       TGFROM ");
			query.appendSql(" WHERE ");
			query.appendSql("       CODEMPOC = :EMPOC AND ORDEMCARGA = :OC AND NUNOTA IS NULL AND NUNOTA IS NULL ");
			query.setNamedParameter("EMPOC", codEmpOC);
			query.setNamedParameter("OC", codOC);
			ResultSet rs = query.executeQuery();
			Element result = new Element("RESULT");
			// Any count above zero sets faturamentoCancelado to S and skips the summary query
			// entirely.
			if( rs.next() && rs.getInt(1) > 0 ){
				XMLUtils.setAttibuteValue(result, "faturamentoCancelado", "S");
			}
			else{
				// The SQL is loaded from the resource beside this class and is bound with the same
				// EMPOC and OC parameters.
				query = new NativeSql(jdbc, getClass(), "queInfoPreFatura.sql");
				query.setNamedParameter("EMPOC", codEmpOC);
				query.setNamedParameter("OC", codOC);
				rs = query.executeQuery();
				int count = 0;
				BigDecimal pesoTotal = BigDecimal.ZERO;
				// Each row counts as one client; the header fields come only from the first row
				// while PESO is summed over all rows, so weights 100 and 250.5 give PESO 350.5 and
				// QTDCLIENTES 2.
				while(rs.next() ){
					BigDecimal peso = rs.getBigDecimal("PESO");
					pesoTotal = peso.add(pesoTotal);
					if( count == 0 ){
						XMLUtils.addContentElement(result, "CLIENTE", rs.getString("CLIENTE"));			
						XMLUtils.addContentElement(result, "MOTORISTA", rs.getString("MOTORISTA"));						
						XMLUtils.addContentElement(result, "PLACA", rs.getString("PLACA"));						
						XMLUtils.addContentElement(result, "RAZAOSOCIAL", rs.getString("RAZAOSOCIAL"));						
						XMLUtils.addContentElement(result, "TIPOFRETE", rs.getString("TIPOFRETE"));						
						XMLUtils.addContentElement(result, "TRANSPORTADORA", rs.getString("TRANSPORTADORA"));											
					}
					
					count++;
				}
				
				// With no rows the result has QTDCLIENTES 0, PESO 0 and none of the header
				// elements.
				XMLUtils.setAttibuteValue(result, "QTDCLIENTES", count);
				XMLUtils.addContentElement(result, "PESO", pesoTotal);
			}
			ctx.getBodyElement().addContent(result);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * @param contextoServico
	 * @throws MGEModelException
	 */
	public void processaEtiqueta(ServiceContext contextoServico)  throws MGEModelException{
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			// The session is opened here because buildEtquetaCfg runs its label query through this
			// same wrapper.
			jdbc.openSession();
			
			Element params = XMLUtils.getRequiredChild(contextoServico.getRequestBody(), "params");
			
			BigDecimal tipo = XMLUtils.getRequiredAttributeAsBigDecimal(params, "TIPOIMPRESSAO");					
			ParametrosImpressao parametros = new ParametrosImpressao();
			parametros.typeImpressao = tipo.intValue();
			// First printing needs the company and load order; a reprint needs the production
			// order number, product and the number of labels wanted.
			if (tipo.intValue() == IMPESTIQUETA ) {
				parametros.codEmp = XMLUtils.getRequiredAttributeAsBigDecimal(params, "CODEMP");
				parametros.codOrdemCarga = XMLUtils.getRequiredAttributeAsBigDecimal(params, "CODORDEMCARGA");
			}
			else {
				parametros.nroOp = XMLUtils.getRequiredAttributeAsBigDecimal(params, "NROOP");
				parametros.codProd = XMLUtils.getRequiredAttributeAsBigDecimal(params, "CODPROD");
				parametros.qtd = XMLUtils.getRequiredAttributeAsBigDecimal(params, "QTD");
			}

			// The template stream is closed in the inner finally whether or not the labels were
			// built.
			InputStream in = null;
			try {
				//busca o arquivo modelo
				in = new FileInputStream(getArquivoModelo());

				//obtem os dados da sessao e autenticacao;
				HttpSession session = MGESession.getSessaoPai(contextoServico.getHttpRequest().getSession());
				// The user ID goes into the response as codUsu so the caller knows who generated
				// the files.
				AuthenticationInfo info = (AuthenticationInfo) contextoServico.getAutentication();

				//trata as variaveis
				Element element = buildEtquetaCfg(jdbc, parametros, in, session, info.getUserID());
				// A result with no child elements is reported as error COM_E00507 instead of
				// returning an empty list.
				if(element.getChildren().isEmpty()){
					throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00507", new Exception("Não há embalagens que necessitem de etiquetas nesta ordem de carga.")); 
				}
				//monta retorno
				contextoServico.getBodyElement().addContent(element);
			} finally {
				if(in != null) in.close();
			}
			
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}

	}
	
	/**
	 * Holds the request parameters; which fields are filled depends on typeImpressao, the others
	 * stay null.
	 */
	private class ParametrosImpressao{
		BigDecimal codEmp;
		BigDecimal codOrdemCarga;
		BigDecimal nroOp;
		BigDecimal codProd;
		BigDecimal qtd;
		int typeImpressao;
	}

	/**
	 * Configura a estrutura de variaveis e trata o modelo da etiqueta.
	 * 
	 * @param jdbc
	 * @param params
	 * @param in
	 * @param session
	 * @param userId
	 * @return
	 * @throws Exception
	 */
	private Element buildEtquetaCfg(JdbcWrapper jdbc, ParametrosImpressao params, InputStream in, HttpSession session, BigDecimal userId) throws Exception {

		// The query text comes from queEtiqueta.sql beside this class and is edited in place
		// before execution.
		NativeSql sql = new NativeSql(jdbc);
		sql.loadSql(getClass(), "queEtiqueta.sql");
		// The output folder is mandatory; null or empty raises COM_E00508 before any query runs.
		String dirEtqImpressao = (String) MGECoreParameter.getParameter("mge.prod.diretorio.etiqueta.para.impressao");
		if(StringUtils.getEmptyAsNull(dirEtqImpressao) == null){
			throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00508", new Exception("Informe a pasta para gravação dos arquivos de etiquetas no parâmetro \"DIRIMPETIQPROD\"")); 
		}								
			
		// A trailing backslash is ensured so the folder and the file name join directly, e.g.
		// C:\etq becomes C:\etq\ and names like C:\etq\ETQ-1-12345.txt.
		if( ! dirEtqImpressao.endsWith("\\")){
			dirEtqImpressao = dirEtqImpressao + "\\";
		}
		
		// The ${embalagens} placeholder is replaced by an IN clause on IM.CODPROD built from the
		// packaging product list, which must happen before the query is executed.
		StringUtils.replaceString("${embalagens}", SQLUtils.buildINClauseByValues("IM.CODPROD", getProdEmbalagens()), sql.getSqlBuf() , true);
		
		// The tag given to removeSQLComment picks which part of queEtiqueta.sql applies: IMPRESSAO
		// with the load order parameters, or REIMPRIME with the production order and product.
		if (params.typeImpressao == IMPESTIQUETA ) {
			sql.removeSQLComment("IMPRESSAO");
			sql.setNamedParameter("EMP_OC", params.codEmp);
			sql.setNamedParameter("ORDEM_CARGA", params.codOrdemCarga);
		}
		else {
			sql.removeSQLComment("REIMPRIME");
			sql.setNamedParameter("NUNOTA", params.nroOp);
			sql.setNamedParameter("CODPROD_PA", params.codProd);
		}
	
		in = getResetableInputStream(in);
		
		Element arquivos = new Element("arquivos");
		XMLUtils.addAttributeElement(arquivos, "codUsu", userId);
		
		// Counter used only in file names, starting at 1 for the first row of this call.
		int i=1;
		ResultSet rset = sql.executeQuery();
		// Each row of the label query produces one label file and one arquivo element.
		while(rset.next()){
			
			BigDecimal nroOP = rset.getBigDecimal("NUNOTA_OP");
			// A new environment per row keeps variables of one label from leaking into the next.
			EnvironmentProcessor environment = new EnvironmentProcessor();
			environment.addStaticFunctions(StringUtils.class);
			environment.addStaticFunctions(TimeUtils.class);
			environment.addStaticFunctions(PrintModelFunctions.class);
						
			//adiciona as variáveis ao enviroment
			variaveisComNameSpace("SELECT ORD.*, VEI.PLACA AS PLACA FROM TGFCAB CAB INNER JOIN TGFORD ORD ON ORD.ORDEMCARGA = CAB.ORDEMCARGA AND ORD.CODEMP = CAB.CODEMP INNER JOIN TGFVEI VEI ON VEI.CODVEICULO = ORD.CODVEICULO WHERE CAB.NUNOTA = ?", new Object[] {rset.getBigDecimal("NUNOTA_OP")}, "OC", environment);
			variaveisComNameSpace("SELECT * FROM TGFFCP WHERE CODPROD = ? AND VARIACAO = ? AND CODLOCAL = ? AND CONTROLE = ?", new Object[] { rset.getBigDecimal("CODPROD_PA"), rset.getBigDecimal("VARIACAO_PA"),rset.getBigDecimal("CODLOCAL_PA"), rset.getString("CONTROLE_PA")}, "FORMULA", environment);
			variaveisComNameSpace("SELECT * FROM TGFPRO WHERE CODPROD = ?", new Object[] { rset.getBigDecimal("CODPROD_PA") }, "PRODUTO", environment);	
			variaveisComNameSpace("SELECT NUNOTA AS NUNOTA_OP, NUMNOTA AS NUMNOTA_OP, DTNEG AS DATA_PROD, ADD_MONTHS( DTNEG, 12) AS DATA_VAL FROM TGFCAB WHERE NUNOTA = ?", new Object[] { nroOP }, "OP", environment);
			
			// QTDEMB is rounded up to a whole number of labels, e.g. 4.2 becomes 5.
			int qtdImpressao = rset.getBigDecimal("QTDEMB").setScale(0, BigDecimal.ROUND_CEILING).intValue();
			if (params.typeImpressao == IMPESTIQUETA )
				environment.putVariable("qtdEtq", StringUtils.padl(Integer.valueOf(qtdImpressao), 5, '0'));
			else {
				// A reprint may not ask for more labels than the rounded QTDEMB: with QTDEMB 4.2 a
				// QTD of 6 raises COM_E00509, while QTD 3 sets qtdEtq to 00003.
				if (qtdImpressao < params.qtd.intValue() )
					throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00509", new Exception("Quantidade de etiquetas necessárias é maior que a permitida.")); 
				environment.putVariable("qtdEtq", StringUtils.padl(Integer.valueOf(params.qtd.intValue()), 5, '0'));				
			}
			// The stream sits at its start here; mark and reset let the processor read the
			// template and then rewind it for the next row.
			in.mark(Integer.MAX_VALUE);
			TextPlainProcessor txtProcessor = TextPlainProcessor.newInstance(in);
			in.reset();
			TextPlainProcessor.TextPlainResult txtResult = txtProcessor.run(environment);
			// The rendered text is encoded as ISO-8859-1 bytes, both for the session file and the
			// temporary file.
			byte[] conteudo = txtResult.getDocument().getBytes("ISO-8859-1");
			
			String chave = ID_IMPRESSAO_PREFIX + UIDGenerator.getNextID();
			// The same bytes are kept in the HTTP session under the key and written to the
			// temporary directory under the same key.
			session.setAttribute(chave, 
					SessionFile.createSessionFile("etiquetaProducao.txt", "text/plain", conteudo));			
			
			
			criarArquivoTemporario(chave, conteudo);
			
			Element arquivo = new Element("arquivo");
			XMLUtils.addAttributeElement(arquivo, "chave", chave);	
			//nome do arquivo de etiqueta
			XMLUtils.addAttributeElement(arquivo, "nomeArquivo", dirEtqImpressao + "ETQ-" + i + "-" + nroOP +".txt");
			arquivos.addContent(arquivo);
			
			//incrementa o contador da etiqueta
			i++;			
		}

		return arquivos;
	}

	/**
	 * Cria um aqruivo no diretorio temporario para a impressao da etiqueta.
	 *
	 * @param chave
	 * @param conteudo
	 */
	private void criarArquivoTemporario(String chave, byte[] conteudo) {
		// Any failure is registered as COM_E00510 and rethrown as an unchecked
		// IllegalStateException that keeps the cause.
		try{
			File tmpDir = ImpressaoUtils.getDiretorioTemporario();
			File etiquetaFile = new File(tmpDir, chave);
			FileUtils.writeByteArrayToFile(etiquetaFile, conteudo);
			
		}catch (Exception e) {
			throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "COM_E00510", new IllegalStateException("Não foi possível criar o arquivo de etiqueta no diretório temporário", e)); 
		}
	}

	/**
	 * Retorna um ByteArrayInputStream para que pode utilizar o metodo reset.
	 * @param in
	 * @return
	 * @throws Exception
	 */
	private InputStream getResetableInputStream(InputStream in) throws Exception {
		// Reads the whole stream in 512-byte chunks until read returns zero or less, then wraps
		// the bytes in a ByteArrayInputStream, which supports mark and reset.
		CustomByteArrayOutputStream bout = new CustomByteArrayOutputStream();
		byte[] b = new byte[512];
		int readen = 0;
		while((readen = in.read(b)) > 0){
			bout.write(b, 0, readen);
		}
		// Uses the internal buffer limited to size() so only the written bytes are exposed.
		return new ByteArrayInputStream(  bout.getInternalBuffer(), 0, bout.size());
	}

	/**
	 * Adiciona as variaveis de uma consulta ao enviroment com um namesapce.
	 * 
	 * @param query
	 * @param codigo
	 * @param nameSpace
	 * @param env
	 * @throws Exception 
	 */
	private void variaveisComNameSpace(String query, Object[] codigo, String nameSpace, EnvironmentProcessor env) throws Exception {

		// Runs on its own JdbcWrapper taken from the facade and closed in finally, independent of
		// the caller's connection.
		ResultSet rset = null;
		JdbcWrapper jdbcWrapper = null;
		
		try {

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
			NativeSql natSql = new NativeSql(jdbcWrapper);
			natSql.appendSql(query);
			// Values are bound positionally in array order, so they must match the order of the ?
			// marks in the query.
			for (int i = 0; i < codigo.length; i++) {
				natSql.addParameter(codigo[i]);
			}
			
			rset = natSql.executeQuery();
			// Only when a row exists is the result set, positioned on its first row, given to the
			// environment under the namespace; it is closed right afterwards.
			if (rset.next()) {
				env.putVariable(nameSpace, rset);
			}
			if (rset != null)
				rset.close();
		} finally {			
			JdbcWrapper.closeSession(jdbcWrapper);
		}
	}
	
	/**
	 * Recupera o arquivo modelo da pasta definida no parametro DIRMODETIQPROD
	 * @return
	 */
	private File getArquivoModelo() throws Exception{
		
		File arqMod = null;
		
		// A missing parameter becomes an empty string, which raises COM_E00511.
		String diretorioModelo = StringUtils.getNullAsEmpty((Object) MGECoreParameter.getParameter("mge.prod.diretorio.modelo.etiqueta"));
		if (diretorioModelo.isEmpty()) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00511", new Exception("Erro de configuração. Falta definir o valor do parametro DIRMODETIQPROD")); 
		}
		// A single slash separates folder and file name, e.g. /modelos and /modelos/ both give
		// /modelos/etiquetaProducao.TXT.
		String path = diretorioModelo + (diretorioModelo.endsWith("/")?"etiquetaProducao.TXT":"/etiquetaProducao.TXT");
		
		if (path.startsWith("Repo://")) {
			try {
				arqMod = SWRepositoryUtils.getFile(path.substring(5));
			} catch (FileNotFoundException ex) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00514", new Exception("Não foi possível encontrar o arquivo de modelo '" + path + "' no Repositório de Arquivos.")); 
			}
		} else {
			arqMod = new File(path);
			
			// A missing file raises COM_E00513 naming the configured folder; an existing path that
			// is not a regular file raises COM_E00512.
			if( !arqMod.exists()){
				StringBuilder msg = new StringBuilder();
				msg.append("O arquivo modelo '").append(arqMod.getName());
				msg.append("' deve estar na pasta definida pelo parâmetro DIRMODETIQPROD, que neste caso é '");
				String servDirEtiqueta = StringUtils.getNullAsEmpty((Object) MGECoreParameter.getParameter("mge.prod.diretorio.modelo.etiqueta"));
				msg.append(servDirEtiqueta).append("'.");
				throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00513", new Exception(msg.toString())); 
			}
			else if ( !arqMod.isFile()) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00512", new Exception("O arquivo modelo " + arqMod.getCanonicalPath() + " é uma pasta, verifique.")); 
			}
		}
		return arqMod;
	}
	
	/**
	 * @return
	 * @throws Exception
	 */
	private Collection<String> getProdEmbalagens() throws Exception {
		// The parameter is a comma-separated list; each piece is kept as written without trimming,
		// so 10,20 gives 10 and 20, while 10, 20 keeps the space before 20.
		String paramEmbalagem = (String) MGECoreParameter.getParameter("mge.prod.produtos.embalagem");
		if( StringUtils.getEmptyAsNull(paramEmbalagem) == null ){
			throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00515", new Exception("Informe os produtos de embalagem no parâmetro \"PRODEMBALAGEM\" (separados por virgula)")); 
		}
		
		String[] prodsEmbalagem = paramEmbalagem.split(",");
		Collection<String> prods = new ArrayList<String>();
		for (int i = 0; i < prodsEmbalagem.length; i++) {
			prods.add(prodsEmbalagem[i]);
		}

		return prods;
	}
	
	/**
	 * @param ctx
	 * @throws MGEModelException 
	 */
	public void confirmarOrdemCarga(ServiceContext ctx) throws MGEModelException{
		
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		ResourceLock.LockHandle lock = null;
		
		try {
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			hnd = JapeSession.open();
			jdbc = dwfFacade.getJdbcWrapper();

			//Obtem parametros
			Element ordemCargaElement = ctx.getRequestBody().getChild("ordemCarga");

			// Transaction properties are put into the JapeSession before any confirmation so they
			// apply to the work that follows.
			setupTxProperties(ctx);

			//Fazer lock na ordem de carga;
			BigDecimal codEmpresa = XMLUtils.getRequiredAttributeAsBigDecimal(ordemCargaElement, "empresa");
			BigDecimal ordemCarga = XMLUtils.getRequiredAttributeAsBigDecimal(ordemCargaElement, "ordemCarga");	
			// The lock key combines class name, company and load order, so only confirmations of
			// the same load order share it; it is released in finally.
			lock = ResourceLock.getDistributedLock(getClass().getCanonicalName() + ":" + codEmpresa + ":" + ordemCarga);

			//Verifica pendencia
			if( !temNotasPendentes(codEmpresa, ordemCarga, jdbc)){
				throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00516", new Exception("O Romaneio já está confirmado!")); 
			}

			//Confirmar ordens de producao
			BarramentoRegra.DadosBarramento barramentoOP = confirmarOrdensProducao(codEmpresa, ordemCarga, jdbc);

			//Processar faturas caso o barramento de confirmar a OP não tenha bloqueado nada
			if(barramentoOP.getLiberacoesSolicitadas().isEmpty()){
				confirmarFaturas(codEmpresa, ordemCarga, jdbc);
			}

		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			if (lock!= null) lock.release();
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * @param ctx
	 * @throws Exception
	 */
	private void setupTxProperties(ServiceContext ctx) throws Exception {
		//Checks if Tx properties where specified
		Element txPropertiesElem = XMLUtils.SimpleXPath.selectSingleNode( ctx.getRequestBody(), "params//txProperties");
		// Properties are looked up under params first and, if absent there, under ordemCarga; each
		// prop needs both name and value.
		if( txPropertiesElem == null ) txPropertiesElem = XMLUtils.SimpleXPath.selectSingleNode( ctx.getRequestBody(), "ordemCarga//txProperties");
		if( txPropertiesElem != null ){
			List prop = txPropertiesElem.getChildren("prop");
			if( prop != null ) {
				Iterator ite = prop.iterator();
				while (ite.hasNext()) {
					Element propElem = (Element) ite.next();
					JapeSession.putProperty(XMLUtils.getRequiredAttributeAsString(propElem, "name"), XMLUtils.getRequiredAttributeAsString(propElem, "value"));
				}
			}
		}
	}

	/**
	 * @param codEmpresa
	 * @param ordemCarga
	 * @param jdbc
	 * @return
	 * @throws Exception
	 */
	private boolean temNotasPendentes(BigDecimal codEmpresa, BigDecimal ordemCarga, JdbcWrapper jdbc) throws Exception{

		ResultSet rset = null;

		try {			
			//Query que obtem nro de notas para ordem de carga
			NativeSql sqlOrdProd = new NativeSql(jdbc);
			// True when any note linked to the load order, production order (NUNOTAOP) or invoice
			// (NUNOTA), has STATUSNOTA other than 'L'.
			sqlOrdProd.appendSql(" SELECT DISTINCT CAB.NUNOTA");
			sqlOrdProd.appendSql(" FROM TGFCAB CAB");
			sqlOrdProd.appendSql(" WHERE CAB.STATUSNOTA <> 'L' AND CAB.NUNOTA IN (");
			sqlOrdProd.appendSql(" \t\t SELECT ROM.NUNOTAOP");
			sqlOrdProd.appendSql(" \t\t FROM TGFROM ROM");
			sqlOrdProd.appendSql(" \t\t WHERE ROM.CODEMPOC = :CODEMP AND ROM.ORDEMCARGA = :ORDEMCARGA");
			sqlOrdProd.appendSql(" \t\t UNION");
			sqlOrdProd.appendSql(" \t\t SELECT ROM.NUNOTA");
			sqlOrdProd.appendSql(" \t\t FROM TGFROM ROM");
			sqlOrdProd.appendSql(" \t\t WHERE ROM.CODEMPOC = :CODEMP AND ROM.ORDEMCARGA = :ORDEMCARGA)");
			sqlOrdProd.setNamedParameter("CODEMP", codEmpresa);
			sqlOrdProd.setNamedParameter("ORDEMCARGA", ordemCarga);
			rset = sqlOrdProd.executeQuery();
			return rset.next();

		} finally {
			JdbcUtils.closeResultSet(rset);
		}

	}

	/**
	 * @param codEmpresa
	 * @param ordemCarga
	 * @param jdbc
	 * @throws Exception
	 */
	@SuppressWarnings("rawtypes")
	private BarramentoRegra.DadosBarramento confirmarOrdensProducao(BigDecimal codEmpresa, BigDecimal ordemCarga, JdbcWrapper jdbc) throws Exception, SQLException {
		/**
		 * Obtem o repositorio de objeto
		 */
		EntityFacadeFactory.getDWFFacade();
		
		//Obtem as ordens de producao
		ResultSet rset = null;
		// A set keeps each production order once even if several TGFROM rows point to it.
		Set<BigDecimal> numerosOrdProd = new HashSet<BigDecimal>();
		try {			
			//Query que obtem nro de notas para ordem de carga
			NativeSql sqlOrdProd = new NativeSql(jdbc);
			sqlOrdProd.appendSql(" SELECT DISTINCT OP.NUNOTA");
			sqlOrdProd.appendSql(" FROM TGFCAB OP");
			sqlOrdProd.appendSql(" WHERE OP.STATUSNOTA <> 'L' AND OP.NUNOTA IN (");
			sqlOrdProd.appendSql(" \t\tSELECT ROM.NUNOTAOP");
			sqlOrdProd.appendSql(" \t\tFROM TGFROM ROM");
			sqlOrdProd.appendSql(" \t\tWHERE ROM.CODEMPOC = :CODEMP AND ROM.ORDEMCARGA = :ORDEMCARGA)");
			sqlOrdProd.setNamedParameter("CODEMP", codEmpresa);
			sqlOrdProd.setNamedParameter("ORDEMCARGA", ordemCarga);
			rset = sqlOrdProd.executeQuery();
			while( rset.next() ){
				numerosOrdProd.add(rset.getBigDecimal("NUNOTA"));
			}
		} finally {
			JdbcUtils.closeResultSet(rset);
		}

		//Confirma cada ordem de producao existente para a ordem de carga.
		CACHelper cacHelper = new CACHelper();
		// One rule bus is shared by every confirmation, so the data returned accumulates the
		// releases requested by all of them.
		BarramentoRegra bRegras = BarramentoRegra.build(CACHelper.class, "regrasConfirmacaoCAC.xml", AuthenticationInfo.getCurrent() );
		// Each order is confirmed and then processed with the state confirmarNota returned; the
		// set gives no fixed order.
		for( BigDecimal numOrdProd : numerosOrdProd ){
			//Confirma a nota atual
			FinalWrapper<?> cabState = cacHelper.confirmarNota( numOrdProd, bRegras );
			//Processa nota confirmada
			cacHelper.processarNotaConfirmada( numOrdProd, bRegras, cabState);
		}
		
		return bRegras.getDadosBarramento();
	}

	/**
	 * @param codEmpresa
	 * @param ordemCarga
	 * @param jdbc
	 * @throws Exception
	 * @throws SQLException
	 */
	private void confirmarFaturas(BigDecimal codEmpresa, BigDecimal ordemCarga, JdbcWrapper jdbc) throws Exception, SQLException {
		/**
		 * Obtem o repositorio de objeto
		 */
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		
		//Obtem as faturas
		ResultSet rset = null;
		// Only invoices not yet at status 'L' are collected, so previously confirmed ones are not
		// sent again.
		Set<BigDecimal> numerosFaturas = new HashSet<BigDecimal>();
		try {			
			//Query que obtem nro de notas para ordem de carga
			NativeSql sqlFaturas = new NativeSql(jdbc);
			sqlFaturas.appendSql(" SELECT DISTINCT CAB.NUNOTA");
			sqlFaturas.appendSql(" FROM TGFCAB CAB");
			sqlFaturas.appendSql(" WHERE CAB.STATUSNOTA <> 'L' AND CAB.NUNOTA IN (");
			sqlFaturas.appendSql(" \t\tSELECT ROM.NUNOTA");
			sqlFaturas.appendSql(" \t\tFROM TGFROM ROM");
			sqlFaturas.appendSql(" \t\tWHERE ROM.CODEMPOC = :CODEMP AND ROM.ORDEMCARGA = :ORDEMCARGA)");
			sqlFaturas.setNamedParameter("CODEMP", codEmpresa);
			sqlFaturas.setNamedParameter("ORDEMCARGA", ordemCarga);
			rset = sqlFaturas.executeQuery();
			while( rset.next() ){
				numerosFaturas.add(rset.getBigDecimal("NUNOTA"));
			}
		} finally {
			JdbcUtils.closeResultSet(rset);
		}

		//Abre uma JapeSession para manter o cache da transacao
		JapeSession.SessionHandle hnd = null;
		try {
			// The session is held open around NF-e generation so the transaction cache is kept, as
			// the comment above says.
			hnd = JapeSession.open();

			//Gera o lote de NF-e das faturas
			if(!numerosFaturas.isEmpty()){
				ServicosNFeHelper2.gerarLoteNFeVersao2(numerosFaturas);
			}
		} finally {
			
			// This block runs even when NF-e generation throws, so the status check and closing
			// the session still happen before the exception propagates.
			try {

				boolean todasForamConfirmadas = true;

				//Sem faturas nao ha o que verificar; a clausula IN vazia seria invalida
				if( !numerosFaturas.isEmpty() ){
					NativeSql queryFaturaNaoLiberada = new NativeSql(jdbc);

					// One ? is appended per invoice, e.g. three invoices give IN (?,?,?), bound in
					// the set's iteration order.
					queryFaturaNaoLiberada.appendSql( "SELECT 1 FROM TGFCAB WHERE STATUSNOTA <> 'L' AND NUNOTA IN (" );

					boolean first = true;
					for( BigDecimal nuNota : numerosFaturas ){
						if( !first )
							queryFaturaNaoLiberada.appendSql(",");
						queryFaturaNaoLiberada.appendSql("?");
						queryFaturaNaoLiberada.addParameter(nuNota);
						first = false;
					}

					queryFaturaNaoLiberada.appendSql( ")" );

					ResultSet rs = queryFaturaNaoLiberada.executeQuery();
					if( rs.next() ){
						todasForamConfirmadas = false;
					}
				}

				// With no invoices, or all now at 'L', the load order's SITUACAO is set to F
				// inside a transaction.
				if( todasForamConfirmadas ){
					hnd.execWithTX( new JapeSession.TXBlock(){
						@Override
						public void doWithTx() throws Exception {
							
							/**
							 * Finaliza ordem de carga
							 */
							PersistentLocalEntity entity = dwfFacade.findEntityByPrimaryKey("OrdemCarga", new Object[] { codEmpresa, ordemCarga });
							DynamicVO vo = (DynamicVO) entity.getValueObject();
							vo.setProperty("SITUACAO", "F");
							entity.setValueObject((EntityVO) vo);							
						}
					});
				}
				
			} finally {
				JapeSession.close(hnd);
			}
			
		}
	}
		
	/**
	 * Lifecycle callbacks hold no resources here, so they do nothing.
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
	 * Session Context
	 */
	private SessionContext sessionContext;

	/**
	 * Sets the session context
	 * 
	 * @param ctx
	 *            session context
	 */
	@Override
	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
		// Keeps the context supplied by the container.
		this.sessionContext = ctx;
	}


}
