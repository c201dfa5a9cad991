/*
 * Imports supplier price-list spreadsheets (Excel, read through Apache POI) into products and
 * price exceptions, and offers helper services around that import. The workbook is an uploaded
 * FileItem kept in the parent HTTP session under a client-given key; each service method reads it,
 * builds a list of Coluna entries for the supplier's layout, checks the header row, and turns each
 * data row into a map keyed by table field names. importarPlanilha picks one of four supplier
 * layouts, fills the discounted price per row and passes the maps to processarProdutosFornecedor,
 * which creates products or updates price exceptions on a price table. Warnings gathered along the
 * way are stored as a JapeSession property and returned by montaResultado as an avisos element.
 * Every service method opens a JapeSession first and closes it in finally.
 */
package br.com.meldaria.mgecomercial.model.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityPropertyDescriptor;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.SPBeanUtils;
import br.com.meldaria.modulemgr.MGESession;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.io.InputStream;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.rmi.RemoteException;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import javax.servlet.http.HttpSession;

import org.apache.commons.fileupload.FileItem;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.jdom.Element;

/**
 * Session bean whose public methods receive a ServiceContext, read their parameters from the
 * request body's parametros element and write results into the response body element.
 */
public class ImportacaoTabelasProdutosPrecosSPBean implements SessionBean
{
	private static final long serialVersionUID = 8803724826124717940L;
	
	/**
	 * Set by the container through setSessionContext and handed to SPBeanUtils so failing imports
	 * can roll back the transaction.
	 */
	protected SessionContext context;
	
	/**
	 * Map keys used in the row maps built by getLinha; most match product column names so a row
	 * map can be read directly as field values.
	 */
	private static final String PRODUTO_REFFORN = "REFFORN";
	private static final String PRODUTO_DESCRICAO = "DESCRPROD";
	private static final String PRODUTO_COMPLEMENTO = "COMPLDESC";
	private static final String PRODUTO_PRECO = "PRECO";
	private static final String PRODUTO_PRECODESC = "PRECODESC";
	private static final String PRODUTO_USOPROD = "USOPROD";
	private static final String TIPO_DESCONTO = "TIPO DESCONTO";
	private static final String CATEGORIA_DESCONTO = "CAT";
	/**
	 * Marker key put into a row map (with a null value) when the row must be skipped;
	 * processarProdutosFornecedor tests it with containsKey, so the null value still counts.
	 */
	private static final String PRODUTO_INVALIDADO = "PRODUTO_INVALIDADO";
	/**
	 * Indexed by the USOPROD spreadsheet code minus one in getUsoProd: code 1 gives "R" and code 2
	 * gives "S".
	 */
	private static final String[] VALORES_USOPROD = new String[]{"R", "S"};
	
	/**
	 * Precision for the percentage division in getPrecoComDesconto, so the quotient never depends
	 * on an unbounded decimal expansion.
	 */
	private static MathContext mathCtx = new MathContext(64, RoundingMode.HALF_UP);
	
	/**
	 * Cell reading modes for Coluna.tipo, handled in getLinha: text cells versus cells converted
	 * to BigDecimal.
	 */
	private static final int COL_TYPE_STRING = 0;
	private static final int COL_TYPE_NUMERIC = 1;
		
	/**
	 * Returns the ULTNUTAB value found by the queTabelaPreco.sql query for the given table code,
	 * or zero when that column is null; when the query returns no row, nothing is added to the
	 * response.
	 */
	public void getDadosTabelaPreco(ServiceContext ctx) throws MGEModelException
	{
		JapeSession.SessionHandle hnd = null;
		ResultSet rsetTabelaPreco = null;
		JdbcWrapper jdbc = null;
				
		try
		{
			hnd = JapeSession.open();
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			
			Element parametrosElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "parametros");
			BigDecimal codTabDolar = XMLUtils.getRequiredAttributeAsBigDecimal(parametrosElem, "codTabDolar");
			
			// The SQL text is loaded as a resource next to this class, with CODTAB bound as a
			// named parameter.
			NativeSql queTabelaPreco = new NativeSql(jdbc, getClass(), "queTabelaPreco.sql");
			queTabelaPreco.setNamedParameter("CODTAB", codTabDolar);
			
			rsetTabelaPreco = queTabelaPreco.executeQuery();
			
			if(rsetTabelaPreco.next())
			{
				Element tabelaPrecoElem = new Element("tabelaPreco");
				XMLUtils.addContentElement(tabelaPrecoElem, "nuTab", BigDecimalUtil.getValueOrZero(rsetTabelaPreco.getBigDecimal("ULTNUTAB")));
				
				ctx.getBodyElement().addContent(tabelaPrecoElem);
			}
		}
		catch(Exception e)
		{
			MGEModelException.throwMe(e);
		}
		finally
		{
			JapeSession.close(hnd);
			JdbcUtils.closeResultSet(rsetTabelaPreco);
			JdbcWrapper.closeSession(jdbc);
		}
	}
	
	/**
	 * Marks as inactive (ATIVO = "N") every product whose supplier reference appears in the
	 * spreadsheet's single "Part Number" column; any exception rolls back the whole run.
	 */
	public void inativarProdutos(ServiceContext ctx) throws MGEModelException
	{
		JapeSession.SessionHandle hnd = null;
		
		try
		{
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

			Element parametrosElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "parametros");
			String chaveSessao = XMLUtils.getAttributeAsString(parametrosElem, "chave");
			int numeroLinhaInicial = XMLUtils.getRequiredAttributeAsBigDecimal(parametrosElem, "numeroLinhaInicial").intValue();
			int numeroColunaInicial = XMLUtils.getRequiredAttributeAsBigDecimal(parametrosElem, "numeroColunaInicial").intValue();
			
			// Client positions are one-based while POI indexes rows and cells from zero, so both
			// are shifted down by one; e.g. header in row 3 column B becomes row index 2, cell
			// index 1.
			numeroLinhaInicial--;
			numeroColunaInicial--;
			
			InputStream inputStreamArquivoPlanilha = getInputStreamArquivoPlanilha(ctx, chaveSessao);
			Workbook workBook = carregarPlanilha(inputStreamArquivoPlanilha);
			
			Sheet planilha = workBook.getSheetAt(0);
			List<Coluna> colunas = new ArrayList<Coluna>();
			colunas.add(new Coluna(numeroColunaInicial, "Part Number", PRODUTO_REFFORN, COL_TYPE_STRING));
			
			validarPosicaoColunas(planilha, numeroLinhaInicial, colunas);
			List<Map<String, Object>> produtosFornecedor = getLinhasPlanilha(planilha, numeroLinhaInicial, colunas);
			
			if(produtosFornecedor.isEmpty())
				throw SKError.registry(TSLevel.ERROR, "COM_E00074", new Exception("Não foram encontrados produtos no Arquivo de Origem."));
			
			for(Map<String, Object> produtoFornecedor : produtosFornecedor)
			{
				String refForn = getStringValue(produtoFornecedor.get(PRODUTO_REFFORN));
				
				// Rows with a blank reference cell have no REFFORN key and are passed over.
				if(refForn != null)
				{
					Collection<PersistentLocalEntity> produtos = findProdutosByRefForn(dwfFacade, refForn);
					
					if(produtos != null)
					{
						// A reference shared by several products still deactivates all of them;
						// the warning only informs the user.
						if(produtos.size() > 1)
						{
							addMensagem("Foram encontrados vários produtos com Referência de Fornecedor '" + refForn.trim() + "'. Todos foram inativados.");
						}
						
						for(PersistentLocalEntity produto : produtos)
						{
							DynamicVO produtoVO = (DynamicVO) produto.getValueObject();
							produtoVO.setProperty("ATIVO", "N");
							// Writing the value object back through the entity is what persists
							// the ATIVO change.
							produto.setValueObject((EntityVO) produtoVO);
						}
					}
				}
			}
			
			montaResultado(ctx.getBodyElement());
		}
		catch(Exception e)
		{
			throwExceptionRollingBack(e);
		}
		finally
		{
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Looks up the uploaded file in the parent session returned by MGESession; a missing attribute
	 * (expired session or wrong key) raises COM_E00075 asking the user to upload again.
	 */
	private InputStream getInputStreamArquivoPlanilha(ServiceContext ctx, String chaveSessao) throws Exception
	{
		HttpSession session = MGESession.getSessaoPai(ctx.getHttpRequest().getSession());
		FileItem arquivo = (FileItem) session.getAttribute(chaveSessao);

		if(arquivo == null)
			throw SKError.registry(TSLevel.ERROR, "COM_E00075", new Exception("Arquivo de Origem não encontrado na sessão, portanto, deve ser importado novamente."));

		return arquivo.getInputStream();
	}

	/**
	 * Main import: reads the parameters, loads the workbook, extracts rows with the layout chosen
	 * by fornecedor, then creates or updates products and price exceptions; all changes roll back
	 * on any exception.
	 */
	public void importarPlanilha(ServiceContext ctx) throws MGEModelException
	{
		JapeSession.SessionHandle hnd = null;
		
		try
		{
			hnd = JapeSession.open();
			
			Element parametrosElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "parametros");
			String chaveSessao = XMLUtils.getRequiredAttributeAsString(parametrosElem, "chave");
			BigDecimal codGrupoProd = XMLUtils.getRequiredAttributeAsBigDecimal(parametrosElem, "codGrupoProd");
			String marca = XMLUtils.getAttributeAsString(parametrosElem, "marca");
			Timestamp dataVigor = XMLUtils.getRequiredAttributeAsTimestamp(parametrosElem, "dataVigor");
			int fornecedor = XMLUtils.getRequiredAttributeAsBigDecimal(parametrosElem, "fornecedor").intValue();
			// Used only by layout 3; an absent attribute becomes zero, which leaves prices
			// undiscounted.
			BigDecimal percDesconto = XMLUtils.getAttributeAsBigDecimalOrZero(parametrosElem, "percDesconto");
			int numeroLinhaInicial = XMLUtils.getRequiredAttributeAsBigDecimal(parametrosElem, "numeroLinhaInicial").intValue();
			int numeroColunaInicial = XMLUtils.getRequiredAttributeAsBigDecimal(parametrosElem, "numeroColunaInicial").intValue();
			BigDecimal codTab = XMLUtils.getRequiredAttributeAsBigDecimal(parametrosElem, "codTab");
			BigDecimal nuTab = XMLUtils.getRequiredAttributeAsBigDecimal(parametrosElem, "nuTab");
			
			numeroLinhaInicial--;
			numeroColunaInicial--;
			
			InputStream inputStreamArquivoPlanilha = getInputStreamArquivoPlanilha(ctx, chaveSessao);
			Workbook workBook = carregarPlanilha(inputStreamArquivoPlanilha);
			List<Map<String, Object>> produtosFornecedor = null;
			
			// Each case returns rows carrying REFFORN, DESCRPROD, PRECO, PRECODESC and USOPROD
			// (layout 4 adds COMPLDESC); any other code raises COM_E00663.
			switch(fornecedor)
			{
				case 1:
					produtosFornecedor = getProdutosPlanilhaFornecedor1(workBook, numeroLinhaInicial, numeroColunaInicial); break;
				
				case 2:
				{
					// Layout 2 needs the per-type percentages the user filled in after calling
					// buscarTiposDescontosPlanilhaFornecedor2.
					Element tiposDescontoElem = XMLUtils.getRequiredChild(parametrosElem, "tiposDesconto");
					Map<String, BigDecimal> tiposDesconto = buildTiposDescontoMap(tiposDescontoElem);
					produtosFornecedor = getProdutosPlanilhaFornecedor2(workBook, numeroLinhaInicial, numeroColunaInicial, tiposDesconto); break;
				}
				
				case 3:
					produtosFornecedor = getProdutosPlanilhaFornecedor3(workBook, numeroLinhaInicial, numeroColunaInicial, percDesconto); break;
				
				case 4:
					produtosFornecedor = getProdutosPlanilhaFornecedor4(workBook, numeroLinhaInicial, numeroColunaInicial); break;
				
				default: throw SKError.registry(TSLevel.ERROR, "COM_E00663", new Exception("Fornecedor inválido."));
			}
			
			if(produtosFornecedor == null || produtosFornecedor.isEmpty())
				throw SKError.registry(TSLevel.ERROR, "COM_E00076", new Exception("Não foram encontrados produtos no Arquivo de Origem."));
			
			// Runs only after every row has been read and validated, so a header or numeric
			// conversion error stops the import before any entity is written.
			processarProdutosFornecedor(produtosFornecedor, codTab, nuTab, dataVigor, codGrupoProd, marca);
			
			montaResultado(ctx.getBodyElement());
		}
		catch(Exception e)
		{
			throwExceptionRollingBack(e);
		}
		finally
		{
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Lists the distinct discount types found in a layout 2 spreadsheet so the user can give a
	 * percentage for each before importing.
	 */
	public void buscarTiposDescontosPlanilhaFornecedor2(ServiceContext ctx) throws MGEModelException
	{
		JapeSession.SessionHandle hnd = null;
		
		try
		{
			hnd = JapeSession.open();
			
			Element parametrosElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "parametros");
			String chaveSessao = XMLUtils.getRequiredAttributeAsString(parametrosElem, "chave");
			int numeroLinhaInicial = XMLUtils.getRequiredAttributeAsBigDecimal(parametrosElem, "numeroLinhaInicial").intValue();
			int numeroColunaInicial = XMLUtils.getRequiredAttributeAsBigDecimal(parametrosElem, "numeroColunaInicial").intValue();
			
			numeroLinhaInicial--;
			numeroColunaInicial--;
			
			InputStream inputStreamArquivoPlanilha = getInputStreamArquivoPlanilha(ctx, chaveSessao);
			Workbook workBook = carregarPlanilha(inputStreamArquivoPlanilha);
			
			Sheet planilha = workBook.getSheetAt(0);
			List<Coluna> colunas = getColunasPlanilhaFornecedor2(numeroLinhaInicial, numeroColunaInicial);
			
			validarPosicaoColunas(planilha, numeroLinhaInicial, colunas);
			// TreeSet drops duplicate types and returns them in sorted order in the response.
			Set<String> tiposDescontoProduto = new TreeSet<String>();
			
			List<Map<String, Object>> tiposDesconto = getLinhasPlanilha(planilha, numeroLinhaInicial, colunas);
			
			if(tiposDesconto.isEmpty())
				throw SKError.registry(TSLevel.ERROR, "COM_E00077", new Exception("Não foram encontrados Tipos de Desconto no Arquivo de Origem."));
			
			for(Map<String, Object> tipoDesconto : tiposDesconto)
			{
				String tipo = getStringValue(tipoDesconto.get(TIPO_DESCONTO));
				
				if(tipo != null)
					tiposDescontoProduto.add(tipo);
			}
			
			Element tiposDescontoElem = new Element("tiposDesconto");
			
			for(String tipo : tiposDescontoProduto)
			{
				XMLUtils.addContentElement(tiposDescontoElem, "tipoDesconto", tipo);
			}
			
			ctx.getBodyElement().addContent(tiposDescontoElem);
		}
		catch(Exception e)
		{
			MGEModelException.throwMe(e);
		}
		finally
		{
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Opens .xls or .xlsx through WorkbookFactory; any failure is replaced by COM_E00078 and the
	 * original stack trace is printed.
	 */
	private Workbook carregarPlanilha(InputStream arquivoPlanilha) throws Exception
	{
		Workbook workBook = null;
		
		try
		{
			workBook = WorkbookFactory.create(arquivoPlanilha);
		}
		catch(Exception e)
		{
			Exception erro = SKError.registry(TSLevel.ERROR, "COM_E00078", new Exception("Não foi possivel carregar o Arquivo de Origem. Verifique se o mesmo é um arquivo do Excel (xls/xlsx) válido."));
			e.printStackTrace();
			throw erro;
		}
		
		return workBook;
	}
	
	/**
	 * Copies the warnings gathered by addMensagem into an avisos element with one aviso child
	 * each; nothing is added when no warning was recorded.
	 */
	private void montaResultado(Element responseElem) throws Exception
	{
		Collection<String> mensagens = (Collection<String>) JapeSession.getProperty(MENSAGENS_IMPORTACAO);
		
		if(mensagens != null && !mensagens.isEmpty())
		{
			Element avisosElem = new Element("avisos");
			
			for(String msg : mensagens)
			{
				Element msgElem = new Element("aviso");
				msgElem.addContent(msg);
				avisosElem.addContent(msgElem);
			}
			
			responseElem.addContent(avisosElem);
		}
	}
	
	private static final String MENSAGENS_IMPORTACAO = "MENSAGENS_IMPORTACAO";
	
	/**
	 * Creates the warning list on first use and stores it as a JapeSession property, so helpers at
	 * any depth can append without passing a list around.
	 */
	private void addMensagem(String msg)
	{
		Collection<String> mensagens = (Collection<String>) JapeSession.getProperty(MENSAGENS_IMPORTACAO);
		
		if(mensagens == null)
		{
			mensagens = new ArrayList<String>();
			JapeSession.putProperty(MENSAGENS_IMPORTACAO, mensagens);
		}
		
		mensagens.add(msg);
	}
	
	/**
	 * Writes the prices of each row to price table nuTab. The informed dataVigor is compared with
	 * the table's DTVIGOR: a table date later than dataVigor is an error, an equal date writes to
	 * the existing table, and a later dataVigor creates a new table version once and sends all
	 * later rows to it.
	 */
	private void processarProdutosFornecedor(List<Map<String, Object>> produtosFornecedor, BigDecimal codTab, BigDecimal nuTab, Timestamp dataVigor, BigDecimal codGrupoProd, String marca) throws Exception
	{
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		
		ResultSet rsetDtVigor = null;
		JdbcWrapper jdbc = null;
		
		try
		{
			jdbc = dwfFacade.getJdbcWrapper();
			NativeSql queDtVigor = new NativeSql(jdbc);
			queDtVigor.appendSql("SELECT DTVIGOR FROM TGFTAB WHERE NUTAB = :NUTAB");
			queDtVigor.setNamedParameter("NUTAB", nuTab);
			rsetDtVigor = queDtVigor.executeQuery();
			DynamicVO tabelaPreco = null;
			
			// A nuTab with no row in TGFTAB stops the import before any product is touched.
			if(!rsetDtVigor.next())
				throw SKError.registry(TSLevel.ERROR, "COM_E00079", new Exception("Verifique a data de vigor da tabela com NUTAB = " + nuTab + " e CODTAB = " + codTab));
			
			// Positive means the table's DTVIGOR falls after dataVigor, which the next check
			// rejects; only the date part is compared.
			int diferencaDtVigor = TimeUtils.compareOnlyDates(rsetDtVigor.getTimestamp("DTVIGOR"), dataVigor);
			
			if(diferencaDtVigor > 0)
				throw SKError.registry(TSLevel.ERROR, "COM_E00080", new Exception("A data de vigor informada deve ser maior ou igual a data de vigor da tabela com NUTAB = " + nuTab + " e CODTAB = " + codTab));

			for(Map<String, Object> produtoFornecedor : produtosFornecedor)
			{
				// Layout 4 rows whose discount category was not found are skipped here.
				if(produtoFornecedor.containsKey(PRODUTO_INVALIDADO))
					continue;
				
				String refForn = getStringValue(produtoFornecedor.get(PRODUTO_REFFORN));
				
				if(refForn != null)
				{
					String descricao = getStringValue(produtoFornecedor.get(PRODUTO_DESCRICAO));
					String complemento =getStringValue(produtoFornecedor.get(PRODUTO_COMPLEMENTO)); 
					// Column width of Produto.DESCRPROD taken from the DAO's column metadata; e.g.
					// with a width of 40, a 55-character description is cut to its first 40
					// characters.
					int tamanhoCampoDescrProd = ((EntityPropertyDescriptor) dwfFacade.getDAOInstance("Produto").getSQLProvider().getPersistentFieldsByColumn().get("Produto.DESCRPROD")).getColumnMetadata().getColumnSize();
					
					if(descricao != null && descricao.length() > tamanhoCampoDescrProd)
						descricao = descricao.substring(0, tamanhoCampoDescrProd);
					
					BigDecimal precoProduto = getBigDecimalValue(produtoFornecedor.get(PRODUTO_PRECO));
					BigDecimal precoProdutoComDesconto = getBigDecimalValue(produtoFornecedor.get(PRODUTO_PRECODESC));
					
					// Both prices are required; layouts 2 and 3 copy PRECO into PRECODESC when no
					// discount applies, so only layout 1's DVAR column or a blank price can leave
					// one missing.
					if(precoProduto != null && precoProdutoComDesconto != null)
					{
						Collection<PersistentLocalEntity> produtos = findProdutosByRefForn(dwfFacade, refForn);
						boolean temProdutos = (produtos != null && !produtos.isEmpty());
						boolean atualizarComplemento = true;
						
						// With several matching products the complement is left alone on all of
						// them, since one spreadsheet complement cannot be assumed right for each.
						if(temProdutos && produtos.size() > 1)
						{
							addMensagem("Foram encontrados vários produtos com Referência de Fornecedor '" + refForn.trim() + "'. Somente as tabelas de preço e as descrições foram processadas.");
							atualizarComplemento = false;
						}
						
						// The new price table is created only once, for the first row with both
						// prices, and nuTab then points at its generated NUTAB for that row and
						// all later ones.
						if(diferencaDtVigor < 0 && tabelaPreco == null)
						{
							tabelaPreco = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("TabelaPreco");
							tabelaPreco.setProperty("CODTAB", codTab);
							tabelaPreco.setProperty("DTVIGOR", dataVigor);
							tabelaPreco.setProperty("DTALTER", TimeUtils.getNow());
							tabelaPreco.setProperty("CODTABORIG", codTab);
							dwfFacade.createEntity("TabelaPreco", (EntityVO) tabelaPreco);
							nuTab = tabelaPreco.asBigDecimal("NUTAB");
						}
						
						// Existing products get their price exception created or updated; unknown
						// references become new products or services.
						if(temProdutos)
							alterarProdutosExcecaoPreco(dwfFacade, nuTab, produtos, atualizarComplemento, descricao, complemento, precoProduto, precoProdutoComDesconto);
						else
						{
							String strUsoProd = getUsoProd(produtoFornecedor);
							
							// A USOPROD code other than 1 or 2, or a blank one, skips creating the
							// product and only records a warning.
							if(strUsoProd == null)
								addMensagem("O 'Usado Como' do produto '" + refForn + "' deve ser informado corretamente. Produto não será importado");
							else
							{
								BigDecimal codProd = incluirProdutoServico(dwfFacade, refForn, descricao, complemento, marca, codGrupoProd, strUsoProd);

									// For an unchanged table date an exception is inserted
									// directly; for a newly created table the lookup in
									// incluirAlterarExcecaoPreco runs first. A null codProd means
									// incluirProdutoServico rejected the row.
									if(codProd != null && diferencaDtVigor == 0)
										incluirExcecaoPreco(dwfFacade, nuTab, codProd, precoProduto, precoProdutoComDesconto);
									else if(codProd != null && diferencaDtVigor < 0)
										incluirAlterarExcecaoPreco(dwfFacade, nuTab, codProd, precoProduto, precoProdutoComDesconto, descricao);
							}
						}
					}
					else
						addMensagem("Preço/Preço com Desconto Padrão do produto de Referência de Fornecedor '" + refForn.trim() + "' deve ser informado corretamente. Produto não será importado.");
				}
			}
		}
		finally
		{
			JdbcUtils.closeResultSet(rsetDtVigor);
			JdbcWrapper.closeSession(jdbc);
		}
	}
	
	/**
	 * For each product, writes the price exception first and changes description and complement
	 * only when that succeeded, so a product whose exception lacks AD_VLRVENDADESC keeps its old
	 * texts.
	 */
	private void alterarProdutosExcecaoPreco(EntityFacade dwfFacade, BigDecimal nuTab, Collection<PersistentLocalEntity> produtos, boolean atualizarComplemento, String novaDescricao, String novoComplemento, BigDecimal novoPrecoProduto, BigDecimal novoPrecoProdutoComDesconto) throws PersistenceException, Exception
	{
		for(PersistentLocalEntity produto : produtos)
		{
			DynamicVO produtoVO = (DynamicVO) produto.getValueObject();
			BigDecimal codProd = produtoVO.asBigDecimal("CODPROD");
			boolean atualizouPreco = incluirAlterarExcecaoPreco(dwfFacade, nuTab, codProd, novoPrecoProduto, novoPrecoProdutoComDesconto, novaDescricao);
			
			if(atualizouPreco)
			{
				boolean alterado = false;
				
				if(novaDescricao != null && !novaDescricao.equals(produtoVO.asString("DESCRPROD")))
				{
					produtoVO.setProperty("DESCRPROD", novaDescricao);
					alterado = true;
				}
				
				if(atualizarComplemento)
				{
					if(novoComplemento != null)
					{
						produtoVO.setProperty("COMPLDESC", novoComplemento);
						alterado = true;
					}
					else
					{
						// Without a new complement, a stored complement equal to the new
						// description is cleared; other stored complements stay.
						if(novaDescricao != null && novaDescricao.equals(produtoVO.asString("COMPLDESC")))
						{
							produtoVO.setProperty("COMPLDESC", null);
							alterado = true;
						}
					}
				}
				
				// The entity is saved only when a field changed.
				if(alterado)
					produto.setValueObject((EntityVO) produtoVO);
			}
		}
	}
	
	/**
	 * Inserts a price exception for the product on nuTab or updates the existing one, returning
	 * false only when the existing exception has no AD_VLRVENDADESC value; in that case nothing is
	 * written and a warning names the product.
	 */
	private boolean incluirAlterarExcecaoPreco(EntityFacade dwfFacade, BigDecimal nuTab, BigDecimal codProd, BigDecimal vlrVenda, BigDecimal vlrVendaDesc, String descProd) throws Exception, PersistenceException
	{
		PersistentLocalEntity excecaoPreco = findExcecaoPreco(dwfFacade, codProd, nuTab);
		
		if(excecaoPreco == null)
			incluirExcecaoPreco(dwfFacade, nuTab, codProd, vlrVenda, vlrVendaDesc);
		else
		{
			DynamicVO excecaoPrecoVO = (DynamicVO) excecaoPreco.getValueObject();
			
			if(excecaoPrecoVO.getProperty("AD_VLRVENDADESC") == null) 
			{
				String msg = "Produto '" + codProd;
				
				if(!StringUtils.isEmpty(descProd))
					msg += " - " + descProd;
				
				msg += "' não possui não possui valor no campo TGFEXC.AD_VLRVENDADESC portanto não foi importado.";
				addMensagem(msg);
				return false;
			}
			
			// The new values are written as received; rounding to two places is done only in
			// incluirExcecaoPreco.
			excecaoPrecoVO.setProperty("VLRVENDA", vlrVenda);
			excecaoPrecoVO.setProperty("AD_VLRVENDADESC", vlrVendaDesc);
			excecaoPreco.setValueObject((EntityVO) excecaoPrecoVO);
		}
		
		return true;
	}
	
	/**
	 * Creates a Servico entity for usage "S" and a Produto otherwise, filling fixed defaults plus
	 * the spreadsheet data, and returns the CODPROD read back from the value object after
	 * createEntity; a null description returns null before anything is created.
	 */
	private BigDecimal incluirProdutoServico(EntityFacade dwfFacade, String refForn, String descricao, String complemento, String marca, BigDecimal codGrupoProd, String usoProd) throws Exception
	{
		String entityName = "S".equals(usoProd) ? "Servico" : "Produto";
		
		DynamicVO prodServ = (DynamicVO) dwfFacade.getDefaultValueObjectInstance(entityName);

		if(descricao == null)
		{
			addMensagem("Descrição do produto de Referência de Fornecedor '" + refForn.trim() + "' deve ser informada corretamente. Produto não será importado.");
			return null;
		}

		prodServ.setProperty("DESCRPROD", descricao);
		prodServ.setProperty("COMPLDESC", complemento);
		prodServ.setProperty("MARCA", marca);
		prodServ.setProperty("CODGRUPOPROD", codGrupoProd);
		prodServ.setProperty("CODVOL", "UN");
		prodServ.setProperty("REFFORN", refForn);
		prodServ.setProperty("TIPCONTEST", "E");
		prodServ.setProperty("USALOCAL", "S");
		prodServ.setProperty("ORIGPROD", "2");
		prodServ.setProperty("TIPSUBST", "N");
		prodServ.setProperty("USOPROD", "R");
		prodServ.setProperty("TIPLANCNOTA", "A");
		prodServ.setProperty("ALERTAESTMIN", "S");
		prodServ.setProperty("PESOBRUTO", BigDecimalUtil.ZERO_VALUE);
		prodServ.setProperty("PESOLIQ", BigDecimalUtil.ZERO_VALUE);
		prodServ.setProperty("PROMOCAO", "N");
		prodServ.setProperty("TEMICMS", "S");
		prodServ.setProperty("TEMISS", "N");
		prodServ.setProperty("TEMIPIVENDA", "N");
		prodServ.setProperty("TEMIPICOMPRA", "N");
		prodServ.setProperty("TEMIRF", "N");
		prodServ.setProperty("TEMINSS", "N");
		prodServ.setProperty("PERCINSS", BigDecimalUtil.ZERO_VALUE);
		prodServ.setProperty("REDBASEINSS", BigDecimalUtil.ZERO_VALUE);
		prodServ.setProperty("ATIVO", "S");
		prodServ.setProperty("APRESDETALHE", "N");
		prodServ.setProperty("CODMOEDA", BigDecimalUtil.ZERO_VALUE);
		prodServ.setProperty("LOCAL", "N");
		prodServ.setProperty("ICMSGERENCIA", "S");
		prodServ.setProperty("CODNAT", BigDecimalUtil.ZERO_VALUE);
		prodServ.setProperty("CODCENCUS", BigDecimalUtil.ZERO_VALUE);
		prodServ.setProperty("CODPROJ", BigDecimalUtil.ZERO_VALUE);
        prodServ.setProperty("TEMCIAP", "N");
		prodServ.setProperty("PADRAO", "N");
		prodServ.setProperty("HRDOBRADA", "N");
		prodServ.setProperty("IMPLAUDOLOTE", "N");
		// Set last, so this call decides the USOPROD value stored, whatever was assigned above.
		prodServ.setProperty("USOPROD", usoProd);
		
		dwfFacade.createEntity(entityName, (EntityVO) prodServ);
		return prodServ.asBigDecimal("CODPROD");
	}
	
	/**
	 * Inserts a sale price exception (TIPO "V") for the product on table nuTab, with both prices
	 * rounded to two decimal places when present.
	 */
	private void incluirExcecaoPreco(EntityFacade dwfFacade, BigDecimal nuTab, BigDecimal codProd, BigDecimal vlrVenda, BigDecimal vlrVendaDesc) throws Exception
	{
		DynamicVO excecao = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("Excecao");
		excecao.setProperty("NUTAB", nuTab);
		excecao.setProperty("CODPROD", codProd);
		excecao.setProperty("TIPO", "V");
		// CODLOCAL zero and a single-space CONTROLE are the same values findExcecaoPreco searches
		// for, so rows inserted here are found on the next import.
		excecao.setProperty("CODLOCAL", BigDecimalUtil.ZERO_VALUE);
		excecao.setProperty("CONTROLE", " ");
		excecao.setProperty("VLRVENDA", vlrVenda != null ? BigDecimalUtil.getRounded(vlrVenda, 2) : null);
		excecao.setProperty("AD_VLRVENDADESC", vlrVendaDesc != null ? BigDecimalUtil.getRounded(vlrVendaDesc, 2) : null);
		dwfFacade.createEntity("Excecao", (EntityVO) excecao);
	}
	
	/**
	 * Returns every product whose REFFORN equals the given reference exactly, as the dynamic
	 * finder returns them.
	 */
	private Collection<PersistentLocalEntity> findProdutosByRefForn(EntityFacade dwfFacade, String refForn) throws Exception
	{
		FinderWrapper finder = new FinderWrapper("Produto", "this.REFFORN = ?", new Object[] {refForn});
		return dwfFacade.findByDynamicFinder(finder);
	}

	/**
	 * Returns the first exception matching table, product, local zero and control " ", or null
	 * when none exists.
	 */
	private PersistentLocalEntity findExcecaoPreco(EntityFacade dwfFacade, BigDecimal codProd, BigDecimal nuTab) throws Exception
	{
		PersistentLocalEntity excecao = null;
		FinderWrapper finder = new FinderWrapper("Excecao", "this.NUTAB = ? AND this.CODPROD = ? AND this.CODLOCAL = ? AND this.CONTROLE = ?", new Object[] {nuTab, codProd, BigDecimalUtil.ZERO_VALUE, " "});
		
		Collection<PersistentLocalEntity> excecoes = dwfFacade.findByDynamicFinder(finder);
		
		if(!excecoes.isEmpty())
			excecao = excecoes.iterator().next();
		
		return excecao;
	}
	
	/**
	 * Layout 2: five consecutive columns starting at the given index, in the order Product, List
	 * Price, Description, TIPO DESCONTO, USOPROD; the row index is not used.
	 */
	private List<Coluna> getColunasPlanilhaFornecedor2(int numeroLinhaInicial, int numeroColunaInicial) throws Exception
	{
		List<Coluna> colunas = new ArrayList<Coluna>();
		colunas.add(new Coluna(numeroColunaInicial++, "Product", PRODUTO_REFFORN, COL_TYPE_STRING));
		colunas.add(new Coluna(numeroColunaInicial++, "List Price", PRODUTO_PRECO, COL_TYPE_NUMERIC));
		colunas.add(new Coluna(numeroColunaInicial++, "Description", PRODUTO_DESCRICAO, COL_TYPE_STRING));
		colunas.add(new Coluna(numeroColunaInicial++, TIPO_DESCONTO, TIPO_DESCONTO, COL_TYPE_NUMERIC)); 
		colunas.add(new Coluna(numeroColunaInicial, PRODUTO_USOPROD, PRODUTO_USOPROD, COL_TYPE_NUMERIC));
		return colunas;
	}
	
	/**
	 * Layout 1: Item, L_Description, MSRP, DVAR, USOPROD in consecutive columns; the discounted
	 * price comes directly from the DVAR column.
	 */
	private List<Map<String, Object>> getProdutosPlanilhaFornecedor1(Workbook workBook, int numeroLinhaInicial, int numeroColunaInicial) throws Exception
	{
		List<Coluna> colunas = new ArrayList<Coluna>();
		colunas.add(new Coluna(numeroColunaInicial++, "Item",PRODUTO_REFFORN, COL_TYPE_STRING));
		colunas.add(new Coluna(numeroColunaInicial++, "L_Description", PRODUTO_DESCRICAO, COL_TYPE_STRING));
		colunas.add(new Coluna(numeroColunaInicial++, "MSRP", PRODUTO_PRECO,  COL_TYPE_NUMERIC));
		colunas.add(new Coluna(numeroColunaInicial++, "DVAR", PRODUTO_PRECODESC,  COL_TYPE_NUMERIC));
		colunas.add(new Coluna(numeroColunaInicial, PRODUTO_USOPROD, PRODUTO_USOPROD, COL_TYPE_NUMERIC));
		
		Sheet planilha = workBook.getSheetAt(0);
		validarPosicaoColunas(planilha, numeroLinhaInicial, colunas);
		return getLinhasPlanilha(planilha, numeroLinhaInicial, colunas);
	}

	/**
	 * Builds a map from each child's TIPO text to its PERC value; a repeated TIPO keeps the last
	 * percentage.
	 */
	private Map<String, BigDecimal> buildTiposDescontoMap(Element tiposDescontoElem) throws Exception
	{
		Map<String, BigDecimal> tiposDesconto = new HashMap<String, BigDecimal>();
		
		for(Element tipoDescontoElem : (List<Element>) tiposDescontoElem.getChildren())
		{
			tiposDesconto.put(XMLUtils.getContentChildAsString(tipoDescontoElem, "TIPO"), XMLUtils.getContentChildAsBigDecimal(tipoDescontoElem, "PERC"));
		}
		
		return tiposDesconto;
	}
	
	/**
	 * Fills PRECODESC from the list price and the percentage given for the row's discount type; a
	 * type without a percentage, or a blank price, keeps PRECODESC equal to PRECO.
	 */
	private List<Map<String, Object>> getProdutosPlanilhaFornecedor2(Workbook workBook, int numeroLinhaInicial, int numeroColunaInicial, Map<String, BigDecimal> tiposDesconto) throws Exception
	{
		List<Coluna> colunas = getColunasPlanilhaFornecedor2(numeroLinhaInicial, numeroColunaInicial);
		
		Sheet planilha = workBook.getSheetAt(0);
		validarPosicaoColunas(planilha, numeroLinhaInicial, colunas);
		List<Map<String, Object>> produtos = getLinhasPlanilha(planilha, numeroLinhaInicial, colunas);
		
		for(Map<String, Object> produto : produtos)
		{
			BigDecimal precoProduto = getBigDecimalValue(produto.get(PRODUTO_PRECO));
			String tipoDesconto = getStringValue(produto.get(TIPO_DESCONTO));
			BigDecimal percDesconto = tiposDesconto.get(tipoDesconto);
			BigDecimal precoProdutoComDesconto = precoProduto;
			
			if(precoProduto != null && percDesconto != null)
				precoProdutoComDesconto = getPrecoComDesconto(precoProduto, percDesconto);
			
			produto.put(PRODUTO_PRECODESC, precoProdutoComDesconto);
		}
		
		return produtos;
	}
	
	/**
	 * Layout 4 columns start after the offset, but layout 3 here uses Allot Part #, Name /
	 * Description, Price ($US), USOPROD and applies one percentage from the request to every row.
	 */
	private List<Map<String, Object>> getProdutosPlanilhaFornecedor3(Workbook workBook, int numeroLinhaInicial, int numeroColunaInicial, BigDecimal percDesconto) throws Exception
	{
		List<Coluna> colunas = new ArrayList<Coluna>();
		colunas.add(new Coluna(numeroColunaInicial++, "Allot Part #",PRODUTO_REFFORN, COL_TYPE_STRING));
		colunas.add(new Coluna(numeroColunaInicial++, "Name / Description", PRODUTO_DESCRICAO, COL_TYPE_STRING));
		colunas.add(new Coluna(numeroColunaInicial++, "Price ($US)", PRODUTO_PRECO, COL_TYPE_NUMERIC));
		colunas.add(new Coluna(numeroColunaInicial, PRODUTO_USOPROD, PRODUTO_USOPROD, COL_TYPE_NUMERIC));
		
		Sheet planilha = workBook.getSheetAt(0);
		validarPosicaoColunas(planilha, numeroLinhaInicial, colunas);
		List<Map<String, Object>> produtos = getLinhasPlanilha(planilha, numeroLinhaInicial, colunas);
		
		for(Map<String, Object> produto : produtos)
		{
			BigDecimal precoProduto = getBigDecimalValue(produto.get(PRODUTO_PRECO));
			BigDecimal precoProdutoComDesconto = precoProduto;
			
			if(precoProduto != null && percDesconto != null)
				precoProdutoComDesconto = getPrecoComDesconto(precoProduto, percDesconto);
			
			produto.put(PRODUTO_PRECODESC, precoProdutoComDesconto);
		}
		
		return produtos;
	}

	/**
	 * Layout 4: reads six columns from the first sheet and the CAT → percentage table from the
	 * second sheet; rows whose category is missing from that table are marked PRODUTO_INVALIDADO
	 * and get no PRECODESC.
	 */
	private List<Map<String, Object>> getProdutosPlanilhaFornecedor4(Workbook workBook, int numeroLinhaInicial, int numeroColunaInicial) throws Exception
	{
		List<Coluna> colunas = new ArrayList<Coluna>();
		colunas.add(new Coluna(numeroColunaInicial++, "Ref.Forn.", PRODUTO_REFFORN, COL_TYPE_STRING));
		colunas.add(new Coluna(numeroColunaInicial++, "Descricao", PRODUTO_DESCRICAO, COL_TYPE_STRING));
		colunas.add(new Coluna(numeroColunaInicial++, "Complemento", PRODUTO_COMPLEMENTO, COL_TYPE_STRING));
		colunas.add(new Coluna(numeroColunaInicial++, "Preco", PRODUTO_PRECO, COL_TYPE_NUMERIC));
		colunas.add(new Coluna(numeroColunaInicial++, "CAT", CATEGORIA_DESCONTO, COL_TYPE_STRING));
		colunas.add(new Coluna(numeroColunaInicial, PRODUTO_USOPROD, PRODUTO_USOPROD, COL_TYPE_NUMERIC));
		
		Sheet planilha = workBook.getSheetAt(0);
		validarPosicaoColunas(planilha, numeroLinhaInicial, colunas);
		List<Map<String, Object>> produtos = getLinhasPlanilha(planilha, numeroLinhaInicial, colunas);
		Map<String, Object> categoriasDesconto = getCategoriasDesconto(workBook);
		
		for(Map<String, Object> produto : produtos)
		{
			String categoriaDescontoProduto = getStringValue(produto.get(CATEGORIA_DESCONTO));
			
			if(categoriaDescontoProduto != null && categoriasDesconto.containsKey(categoriaDescontoProduto))
			{
				BigDecimal percDesconto = getBigDecimalValue(categoriasDesconto.get(categoriaDescontoProduto));
				BigDecimal precoProduto = getBigDecimalValue(produto.get(PRODUTO_PRECO));
				BigDecimal precoProdutoComDesconto = precoProduto;
				
				// A category with a blank percentage leaves the discounted price equal to the list
				// price.
				if(percDesconto != null && precoProduto != null)
					precoProdutoComDesconto = getPrecoComDesconto(precoProduto, percDesconto);
				
				produto.put(PRODUTO_PRECODESC, precoProdutoComDesconto);
			}
			else
			{
				String refForn = getStringValue(produto.get(PRODUTO_REFFORN));
				
				if(refForn != null)
					addMensagem("Categoria de Desconto do produto de Referência de Fornecedor '" + refForn.trim() + "' não foi encontrada na Aba(2) de Categorias de Desconto do Arquivo de Origem. Produto não importado.");
				
				// Marks the row even when it has no reference, so processarProdutosFornecedor
				// skips it either way.
				produto.put(PRODUTO_INVALIDADO, null);
			}
			
		}
		
		return produtos;
	}
	
	/**
	 * Reads the second sheet, whose header must be in its first row with Disc. Cat., Description
	 * and % in columns A to C, and maps each category to its percentage; header errors are
	 * rethrown with a note naming this sheet.
	 */
	private Map<String, Object> getCategoriasDesconto(Workbook workBook) throws Exception
	{
		Map<String, Object> categoriasDesconto = new HashMap<String, Object>();
		List<Coluna> colunas = new ArrayList<Coluna>();
		colunas.add(new Coluna(0, "Disc. Cat.", CATEGORIA_DESCONTO, COL_TYPE_STRING));
		colunas.add(new Coluna(1, "Description", "DESC", COL_TYPE_STRING));
		colunas.add(new Coluna(2, "%",  "PERC", COL_TYPE_NUMERIC));
		
		Sheet planilha = workBook.getSheetAt(1);
		
		if(planilha == null)
			throw SKError.registry(TSLevel.ERROR, "COM_E00081", new Exception("Não foi encontrado no Arquivo de Origem a Aba(2) de Categorias de Desconto do Produto."));
		
		try
		{
			validarPosicaoColunas(planilha, 0, colunas);
		}
		catch(Exception e)
		{
			throw SKError.registry(TSLevel.ERROR, "COM_E00082", new Exception(e.getMessage() + "\n\nReferência: Aba(2) de Categorias de Desconto do Produto."));
		}
		
		List<Map<String, Object>> categorias = getLinhasPlanilha(planilha, 0, colunas);
		
		if(categorias.isEmpty())
			throw SKError.registry(TSLevel.ERROR, "COM_E00083", new Exception("Não foram encontrados categorias de desconto na Aba(2) de Categorias de Desconto no Arquivo de Origem."));

		// Rows without a category are ignored; a repeated category keeps the last percentage read.
		for(Map<String, Object> categoria : categorias)
		{
			String descricao = getStringValue(categoria.get(CATEGORIA_DESCONTO));
			
			if(descricao != null)
			{
				BigDecimal percDesconto = getBigDecimalValue(categoria.get("PERC"));
				categoriasDesconto.put(descricao, percDesconto);
			}
		}
		
		return categoriasDesconto;
	}
	
	/**
	 * Subtracts the percentage of the price: e.g. price 200 and discount 15 give 15 / 100 = 0.15,
	 * 200 × 0.15 = 30 and 200 − 30 = 170.
	 */
	private BigDecimal getPrecoComDesconto(BigDecimal preco, BigDecimal desconto) throws Exception
	{
		return preco.subtract(preco.multiply(desconto.divide(BigDecimalUtil.CEM_VALUE, mathCtx)));
	}
	
	/**
	 * Collects one map per data row; numeroLinhaInicial is the zero-based header index, so reading
	 * starts on the row after it and runs through the last row POI reports.
	 */
	private List<Map<String, Object>> getLinhasPlanilha(Sheet planilha, int numeroLinhaInicial, List<Coluna> colunas) throws Exception
	{
		List<Map<String, Object>> linhas = new ArrayList<Map<String, Object>>();
		numeroLinhaInicial++;
		
		for(int numeroLinha = numeroLinhaInicial; numeroLinha <= planilha.getLastRowNum(); numeroLinha++)
		{
			Row linhaPlanilha = planilha.getRow(numeroLinha);
			
			// POI returns null for rows never written in the file; those and rows whose mapped
			// cells are all blank are left out of the result.
			if(linhaPlanilha != null)
			{
				Map<String, Object> linha = getLinha(linhaPlanilha, colunas);
				
				if(!linha.isEmpty())
					linhas.add(linha);
			}
		}
		
		return linhas;
	}

	/**
	 * Reads each listed cell of the row into a map keyed by Coluna.nomeTabela; blank or missing
	 * cells are read as null through RETURN_BLANK_AS_NULL and get no entry, so callers receive
	 * null for them.
	 */
	private Map<String, Object> getLinha(Row linhaPlanilha, List<Coluna> colunas)
	{
		Map<String, Object> linha = new HashMap<String, Object>();
		
		for(Coluna coluna : colunas)
		{
			Cell colunaPlanilha = linhaPlanilha.getCell(coluna.numero, Row.MissingCellPolicy.RETURN_BLANK_AS_NULL);
			Object valor = null;
			
			if(colunaPlanilha != null)
			{
				switch (coluna.tipo)
				{
					case COL_TYPE_STRING:
					{
						try
						{
							valor = colunaPlanilha.getStringCellValue();
						}
						catch(IllegalStateException ex)
						{
							valor = new DataFormatter().formatCellValue(colunaPlanilha);
						}
						break;
					}
					
					case COL_TYPE_NUMERIC: 
					{
						try
						{
							// The cell's toString text is parsed as a BigDecimal; a text that does
							// not parse stops the whole read with COM_E00084, naming the row and
							// the expected header.
							valor = getBigDecimalValue(colunaPlanilha.toString());
						}
						catch(Exception ex)
						{
							IllegalArgumentException erro = SKError.registry(TSLevel.ERROR, "COM_E00084", new IllegalArgumentException("Linha " + linhaPlanilha.getRowNum() + " Coluna '" + coluna.nomePlanilha + "'\n\n" + "Não foi possivel converter o valor '" + colunaPlanilha.toString() + "' para o tipo Númerico esperado."));
							erro.initCause(ex);
							throw erro;
						}
						break;
					}
					
					default: valor = colunaPlanilha.toString(); break;
				}
				
				linha.put(coluna.nomeTabela, valor);
			}
		}
		
		return linha;
	}
	
	/**
	 * Returns null for null and String.valueOf otherwise, so BigDecimal cells become their decimal
	 * text.
	 */
	private String getStringValue(Object value) throws Exception
	{
		String result = null;
		
		if(value != null)
			result = String.valueOf(value);
		
		return result;
	}
	
	/**
	 * Converts any value through its toString text; text that StringUtils.getEmptyAsNull turns
	 * into null gives null, and any other non-numeric text throws NumberFormatException.
	 */
	private BigDecimal getBigDecimalValue(Object value) throws Exception
	{
		BigDecimal result = null;
		
		if(value != null)
		{
			String valueAsString = StringUtils.getEmptyAsNull(value.toString());
			
			if(valueAsString != null)
				result = new BigDecimal(valueAsString);
		}
		
		return result;
	}

	/**
	 * Describes one expected spreadsheet column: numero is its zero-based cell index, nomePlanilha
	 * the header text required in that cell, nomeTabela the key under which its values are stored,
	 * and tipo one of the COL_TYPE constants.
	 */
	private class Coluna
	{
		int numero;
		String nomePlanilha;
		String nomeTabela;
		int tipo;
		
		public Coluna(int numero, String nomePlanilha, String nomeTabela, int tipo)
		{
			this.numero = numero;
			this.nomePlanilha = nomePlanilha;
			this.nomeTabela = nomeTabela;
			this.tipo = tipo;
		}
	}
	
	/**
	 * Maps the spreadsheet USOPROD code to a letter: 1 gives "R" and 2 gives "S"; fractional codes
	 * are truncated by intValue, so 2.7 also gives "S", while null, zero, negative or values above
	 * 2 give null.
	 */
	private String getUsoProd(Map<String, Object> produtoFornecedor) throws Exception
	{
		BigDecimal usoProd = getBigDecimalValue(produtoFornecedor.get(PRODUTO_USOPROD));
		String strUsoProd = null;
		
		if(usoProd != null && (usoProd.intValue() > 0 && usoProd.intValue() <= VALORES_USOPROD.length))
			strUsoProd = VALORES_USOPROD[usoProd.intValue() - 1];
		
		return strUsoProd;
	}
	
	/**
	 * Checks that each expected header sits in its cell on the header row, comparing the trimmed
	 * cell text without regard to case; the first mismatch throws COM_E00086.
	 */
	private void validarPosicaoColunas(Sheet planilha, int numeroLinhaInicial, List<Coluna> colunas) throws Exception
	{
		Row linha = planilha.getRow(numeroLinhaInicial);
		
		if(linha == null || !planilha.rowIterator().hasNext())
			throw SKError.registry(TSLevel.ERROR, "COM_E00085", new Exception("Não foi possivel encontrar a linha de Cabeçalho/Header.\nVerifique se o Arquivo de Origem está correto."));
		
		for(Coluna coluna : colunas)
		{
			Cell celula = linha.getCell(coluna.numero);
			
			// The message shows one-based positions: the row as index plus one and the column by
			// incrementing coluna.numero, which is not used again once the exception is thrown.
			if(celula == null || !celula.toString().trim().equalsIgnoreCase(coluna.nomePlanilha))
				throw SKError.registry(TSLevel.ERROR, "COM_E00086", new Exception("A Coluna '" + coluna.nomePlanilha + "' deve estar na linha " + (numeroLinhaInicial + 1) + " coluna " + (++coluna.numero) + ".\nVerifique se o Arquivo de Origem está correto e corresponde ao Fornecedor selecionado."));
		}
	}
	
	@Override
	public void ejbActivate() throws EJBException, RemoteException
	{
	}

	@Override
	public void ejbPassivate() throws EJBException, RemoteException
	{
	}

	@Override
	public void ejbRemove() throws EJBException, RemoteException
	{
	}

	@Override
	public void setSessionContext(SessionContext sessionContext) throws EJBException, RemoteException
	{
		context = sessionContext;	
	}

	/**
	 * Delegates to SPBeanUtils with the bean's SessionContext so the exception is rethrown and the
	 * transaction rolled back.
	 */
	protected void throwExceptionRollingBack(Throwable e) throws MGEModelException
	{
		SPBeanUtils.throwExceptionRollingBack(e, context);
	}
	
	protected void setupContext(ServiceContext ctx) throws Exception
	{
		SPBeanUtils.setupContext(ctx);
	}
}
