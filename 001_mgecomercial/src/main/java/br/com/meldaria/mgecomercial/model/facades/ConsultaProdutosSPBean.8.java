package br.com.meldaria.mgecomercial.model.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.centrais.ConsultaProdutosHelper;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;
import br.com.meldaria.modelcore.metadata.FieldMetadata;
import br.com.meldaria.modelcore.metadata.FieldOption;
import br.com.meldaria.modelcore.util.CentralCertificacaoUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.ws.ServiceContext;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;
import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.List;
import javax.ejb.SessionBean;
import org.jdom.CDATA;
import org.jdom.Element;

public class ConsultaProdutosSPBean implements SessionBean {
	
    /**
     * Lists open, released consignment items of one product, one "consignacao" element per item,
     * ordered by company.
     */
    public void getConsignacoesProduto(ServiceContext ctx) throws MGEModelException {
		
		JapeSession.SessionHandle hnd = null;		
		JdbcWrapper jdbcWrapper = null;
		
		try {
			
			hnd = JapeSession.open();			
			// The Jape session and the JDBC wrapper share one connection; both are released in
			// finally, the session first.
			hnd.setReuseJDBCConnection(true);
			
			jdbcWrapper = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbcWrapper.openSession();
			
			Element criterio = XMLUtils.getRequiredChild(ctx.getRequestBody(),"criterio");
			
			BigDecimal codProd = XMLUtils.getRequiredAttributeAsBigDecimal(criterio, "CODPROD");
			String tipoConsignacao = XMLUtils.getAttributeAsString(criterio, "TIPOCONSIG");
			boolean ehPedidoW = XMLUtils.getAttributeAsBoolean(criterio, "ehPedidoW");
			
			String strTops = null;
			
			// Only "C" selects the purchase consignment types; any other value, including a
			// missing TIPOCONSIG, falls back to the sales consignment types.
			if("C".equals(tipoConsignacao)) {
				strTops = StringUtils.getEmptyAsNull((String)MGECoreParameter.getParameter("tops.consignacao.compra"));				
			} else {
				strTops = StringUtils.getEmptyAsNull((String)MGECoreParameter.getParameter("tops.consignacao.venda"));
			}
			
			// With no operation types configured, the query is skipped and no "consignacoes"
			// element is added to the response at all, which differs from returning an empty list.
			if (strTops != null) {
				String[] tops = strTops.split(",");
				// split always yields at least one element for a non-null string, so this test
				// never fails once strTops is non-null.
				if (tops.length > 0) {
					StringBuffer sql = new StringBuffer();
					
					sql.append(" SELECT");					
					sql.append("   ITE.CODEMP,");					
					sql.append("   EMP.NOMEFANTASIA,");					
					sql.append("   ITE.CODLOCALORIG,");
					sql.append("   LOC.DESCRLOCAL,");					
					sql.append("   ITE.CONTROLE,");					
					// Quantity still pending on the item, e.g. 10 negotiated and 4 delivered gives
					// QTD 6.
					sql.append("   ITE.QTDNEG - ITE.QTDENTREGUE AS QTD,");					
					sql.append("   CAB.DTNEG,");					
					sql.append("   CAB.DTFATUR,");					
					sql.append("   CAB.DTENTSAI,");				
					sql.append("   CAB.DTVAL,");					
					sql.append("   CAB.NUNOTA,");					
					sql.append("   CAB.NUMNOTA,");					
					sql.append("   CAB.CODPARC,");					
					sql.append("   PAR.NOMEPARC,");					
					sql.append("   PAR.TELEFONE,");					
					sql.append("   PAR.RAMAL,");					
					sql.append("   PAR.FAX,");					
					sql.append("   PAR.EMAIL,");					
					sql.append("   CID.NOMECID,");					
					sql.append("   UFS.UF");					
					sql.append(" FROM TGFITE ITE,");										
					sql.append("   TGFCAB CAB,");
					sql.append("   TGFPAR PAR,");
					sql.append("   TSICID CID,");
					sql.append("   TSIEMP EMP,");
					sql.append("   TSIUFS UFS,");
					sql.append("   TGFLOC LOC");
					sql.append(" WHERE");
					sql.append("   ITE.CODPROD = ? AND");
					sql.append("   ITE.NUNOTA = CAB.NUNOTA AND");
					sql.append("   ITE.PENDENTE = 'S' AND");
					sql.append("   ITE.CODEMP = EMP.CODEMP AND");
					sql.append("   ITE.CODLOCALORIG = LOC.CODLOCAL AND");
					sql.append("   CAB.STATUSNOTA = 'L' AND");										
					// The configured operation types are spliced into the SQL text as written, not
					// bound, so the parameter must hold a comma-separated list of numeric codes
					// that is valid inside IN (...).
					sql.append("   CAB.CODTIPOPER IN (").append(strTops).append(") AND");				
					sql.append("   CAB.PENDENTE = 'S' AND");
					sql.append("   CAB.CODPARC = PAR.CODPARC AND");
					sql.append("   PAR.CODCID = CID.CODCID AND");
					sql.append("   CID.UF = UFS.CODUF");
						
					// Restricts the result to documents whose movement type is order when the
					// caller asks for orders only.
					if(ehPedidoW) {
						sql.append(" AND CAB.TIPMOV = 'P' ");
					}
					
					sql.append(" ORDER BY");
					sql.append("   ITE.CODEMP");					
						
					PreparedStatement pstm = jdbcWrapper.getPreparedStatementForSearch(sql.toString());				
					pstm.setBigDecimal(1, codProd); 
					
					ResultSet rs = pstm.executeQuery();
					
					Element consignacoes = new Element("consignacoes");
					Element consignacao = null;
					
					// Dates are sent as day precision text; a null date omits the element instead
					// of sending an empty one.
					SimpleDateFormat dtFormat = new SimpleDateFormat("dd/MM/yyyy");
					Timestamp dtNeg, dtFatur, dtEntSai, dtVal;
					
					while (rs.next()) {						
						consignacao = new Element("consignacao");

						XMLUtils.addContentElement(consignacao, "CODEMP", rs);
						XMLUtils.addContentElement(consignacao, "NOMEFANTASIA", rs);
						XMLUtils.addContentElement(consignacao, "CODLOCALORIG", rs);
						XMLUtils.addContentElement(consignacao, "DESCRLOCAL", rs);
						XMLUtils.addContentElement(consignacao, "CONTROLE", rs);
						XMLUtils.addContentElement(consignacao, "QTD", rs);
						
						dtNeg = rs.getTimestamp("DTNEG");						
						if (dtNeg != null) {							
							XMLUtils.addContentElement(consignacao, "DTNEG", dtFormat.format(dtNeg));
						}						
						
						dtFatur = rs.getTimestamp("DTFATUR");
						if (dtFatur != null) {							
							XMLUtils.addContentElement(consignacao, "DTFATUR", dtFormat.format(dtFatur));
						}
						
						dtEntSai = rs.getTimestamp("DTENTSAI");
						if (dtEntSai != null) {							
							XMLUtils.addContentElement(consignacao, "DTENTSAI", dtFormat.format(dtEntSai));
						}
						
						dtVal = rs.getTimestamp("DTVAL");
						if (dtVal != null) {							
							XMLUtils.addContentElement(consignacao, "DTVAL", dtFormat.format(dtVal));
						}
						
						XMLUtils.addContentElement(consignacao, "NUNOTA", rs);
						XMLUtils.addContentElement(consignacao, "NUMNOTA", rs);
						XMLUtils.addContentElement(consignacao, "CODPARC", rs);
						XMLUtils.addContentElement(consignacao, "NOMEPARC", rs);
						XMLUtils.addContentElement(consignacao, "TELEFONE", rs);
						XMLUtils.addContentElement(consignacao, "RAMAL", rs);
						XMLUtils.addContentElement(consignacao, "FAX", rs);
						XMLUtils.addContentElement(consignacao, "EMAIL", rs);
						XMLUtils.addContentElement(consignacao, "NOMECID", rs);
						XMLUtils.addContentElement(consignacao, "UF", rs);
						
						consignacoes.addContent(consignacao);
					}
					
					ctx.getBodyElement().addContent(consignacoes);
				}				
			}			
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
			JdbcWrapper.closeSession(jdbcWrapper);
		}
	}
    
    /**
     * Lists the quotations that include one product, ordered by start time, limited to the
     * companies the logged user may see.
     */
    public void getCotacoesProduto(ServiceContext ctx) throws MGEModelException {
		
		JapeSession.SessionHandle hnd = null;		
		JdbcWrapper jdbcWrapper = null;
		// The user is read before the try, so a missing authentication fails outside the exception
		// wrapping below.
		BigDecimal codUsuLogado = ((AuthenticationInfo)ctx.getAutentication()).getUserID();
		
		try {
			
			hnd = JapeSession.open();			
			hnd.setReuseJDBCConnection(true);
			
			jdbcWrapper = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbcWrapper.openSession();
			
			Element criterio = XMLUtils.getRequiredChild(ctx.getRequestBody(),"criterio");
			
			BigDecimal codProd = XMLUtils.getRequiredAttributeAsBigDecimal(criterio, "CODPROD");			
							
			StringBuffer sql = new StringBuffer();
			
			sql.append(" SELECT DISTINCT");					
			sql.append("	COT.NUMCOTACAO,");					
			sql.append("	COT.DHINIC,");					
			sql.append("	COT.DHFINAL,");					
			sql.append("	URQ.NOMEUSU AS REQUISITANTE,");					
			sql.append("	URS.NOMEUSU AS RESPONSAVEL,");					
			sql.append("	COT.CODEMP,");
			sql.append("	EMP.NOMEFANTASIA,");
			sql.append("	COT.CODNAT,");
			sql.append("	NAT.DESCRNAT,");
			sql.append("	COT.CODCENCUS,");
			sql.append("	CUS.DESCRCENCUS,");
			sql.append("	COT.CODPROJ,");
			sql.append("	PRJ.ABREVIATURA,");
			sql.append("	LOC.CODLOCAL,");
			sql.append("	LOC.DESCRLOCAL,");
			sql.append("	ITC.CONTROLE,");
			sql.append("	ITC.QTDCOTADA,");
			sql.append("	ITC.CODVOL,");
			sql.append("	COT.SITUACAO,");
			// The observation is converted to text so the column can take part in SELECT DISTINCT.
			sql.append("	convertToVarchar(COT.OBSERVACAO) AS OBSERVACAO,");
			sql.append("	ITC.OBS");
			sql.append(" FROM");
			sql.append("	TGFITC ITC,");
			sql.append("	TGFCOT COT,");
			sql.append("	TSIEMP EMP,");
			sql.append("	TSIUSU URQ,");
			sql.append("	TSIUSU URS,");
			sql.append("	TGFNAT NAT,");
			sql.append("	TSICUS CUS,");
			sql.append("	TCSPRJ PRJ,");
			sql.append("	TGFLOC LOC");
			sql.append(" WHERE");
			sql.append("	ITC.CODPROD = ? AND");
			// Quotation rows are kept only when they are header rows or have partner code zero, so
			// each quotation item is listed once and not once per supplier quote.
			sql.append("	(ITC.CABECALHO = 'S' OR ITC.CODPARC = 0) AND");
			sql.append("	ITC.CODLOCAL = LOC.CODLOCAL AND");
			sql.append("	ITC.NUMCOTACAO = COT.NUMCOTACAO AND");
			sql.append("	COT.CODEMP = EMP.CODEMP AND");
			sql.append("	COT.CODUSUREQ = URQ.CODUSU AND");
			sql.append("	COT.CODUSURESP = URS.CODUSU AND");
			sql.append("	COT.CODNAT = NAT.CODNAT AND");
			sql.append("	COT.CODCENCUS = CUS.CODCENCUS AND");
			sql.append("	COT.CODPROJ = PRJ.CODPROJ");													
			
			// The access rule filters on COT.CODEMP; when no rule applies, or it is blank, all
			// companies are returned.
			CentralCertificacaoUtils.FiltroCentral filtro = CentralCertificacaoUtils.buildRegraCentral(codUsuLogado, "Empresa", "COT", "CODEMP");
			if(filtro != null && StringUtils.getEmptyAsNull(filtro.getWhere()) != null) {
				sql.append(" AND ").append(filtro.getWhere());
			}
			
			sql.append(" ORDER BY");			
			sql.append("	COT.DHINIC");		
			
			PreparedStatement pstm = jdbcWrapper.getPreparedStatementForSearch(sql.toString());				
			
			pstm.setBigDecimal(1, codProd);
			
			ResultSet rs = pstm.executeQuery();			
			Element cotacoes = new Element("cotacoes");
			Element cotacao = null;
			
			// Quotation times keep hours and minutes, unlike the day-only dates of consignments.
			SimpleDateFormat dtFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm");
			Timestamp dhInic, dhFinal;
			
			while (rs.next()) {	
				cotacao = new Element("cotacao");
				
				XMLUtils.addContentElement(cotacao, "NUMCOTACAO", rs);
				
				dhInic = rs.getTimestamp("DHINIC");						
				if (dhInic != null) {							
					XMLUtils.addContentElement(cotacao, "DHINIC", dtFormat.format(dhInic));
				}
				
				dhFinal = rs.getTimestamp("DHFINAL");
				if (dhFinal != null) {							
					XMLUtils.addContentElement(cotacao, "DHFINAL", dtFormat.format(dhFinal));
				}
				
				XMLUtils.addContentElement(cotacao, "REQUISITANTE", rs);
				XMLUtils.addContentElement(cotacao, "RESPONSAVEL", rs);
				XMLUtils.addContentElement(cotacao, "CODEMP", rs);
				XMLUtils.addContentElement(cotacao, "NOMEFANTASIA", rs);
				XMLUtils.addContentElement(cotacao, "CODNAT", rs);
				XMLUtils.addContentElement(cotacao, "DESCRNAT", rs);
				XMLUtils.addContentElement(cotacao, "DESCRCENCUS", rs);
				XMLUtils.addContentElement(cotacao, "CODCENCUS", rs);
				XMLUtils.addContentElement(cotacao, "CODPROJ", rs);
				XMLUtils.addContentElement(cotacao, "ABREVIATURA", rs);
				XMLUtils.addContentElement(cotacao, "CODLOCAL", rs);
				XMLUtils.addContentElement(cotacao, "DESCRLOCAL", rs);
				XMLUtils.addContentElement(cotacao, "CONTROLE", rs);
				XMLUtils.addContentElement(cotacao, "QTDCOTADA", rs);
				XMLUtils.addContentElement(cotacao, "CODVOL", rs);
				XMLUtils.addContentElement(cotacao, "SITUACAO", rs);
				XMLUtils.addContentElement(cotacao, "OBSERVACAO", rs);
				XMLUtils.addContentElement(cotacao, "OBS", rs);
				
				cotacoes.addContent(cotacao);
			}
			
			ctx.getBodyElement().addContent(cotacoes);	
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
			JdbcWrapper.closeSession(jdbcWrapper);
		}
	}
    
    /**
     * Describes the user-defined stock fields to the client: name, type, label and, when present,
     * the allowed options.
     */
    public void getCamposAdicionaisEstoques(ServiceContext ctx) throws MGEModelException {
		
		JapeSession.SessionHandle hnd = null;
		
		try {
			hnd = JapeSession.open();
			
			Element camposAdicionais = new Element("camposAdicionais");
			Element campo = null;			
			Element label = null;
			Element options = null;
			Element opcao = null;
			
			List<FieldMetadata> metadata = DataDictionaryUtils.getFieldsMetadata("Estoque", null, true);
			
			for (FieldMetadata fieldMetadata : metadata) {
				// Fields of user type "B" are never offered.
				if (!"B".equals(fieldMetadata.getUserType())) {
					campo = new Element("campo");
					
					campo.setAttribute("nome", fieldMetadata.getName());
					campo.setAttribute("tipo", fieldMetadata.getUserType());
					
					label = new Element("label");
					label.addContent(fieldMetadata.getDescription());
					
					campo.addContent(label);
					
					if (fieldMetadata.getOptions() != null && !fieldMetadata.getOptions().isEmpty()) {
						options = new Element("opcoes");
						
						for (FieldOption fOption : fieldMetadata.getOptions()) {							
							opcao = new Element("opcao");
							
							opcao.setAttribute("valor", fOption.getValue());															
							// Option descriptions go in CDATA so characters like "<" or "&" reach
							// the client unchanged.
							opcao.addContent(new CDATA(fOption.getDescription()));
							
							options.addContent(opcao);
						}
						campo.addContent(options);
					}					
					camposAdicionais.addContent(campo);
				}				
			}
			// With this parameter on, a fixed computed field for stock still being received in the
			// WMS is appended after the dictionary fields.
			if (MGECoreParameter.getParameterAsBoolean("com.desconsiderar.estoque.doca.wms")) {
				campo = new Element("campo");
				
				campo.setAttribute("nome", "ESTDOCAWMS");
				campo.setAttribute("tipo", "F");
				
				label = new Element("label");
				label.addContent("Em recebimento no WMS");
				
				campo.addContent(label);
				
				camposAdicionais.addContent(campo);
			}
			ctx.getBodyElement().addContent(camposAdicionais);			
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}
    
    /**
     * Builds the stock detail response through the shared helper, passing the open wrapper and the
     * configuration prefix it reads.
     */
    public void getDetalhesEstoques(ServiceContext ctx) throws MGEModelException{
    	
		JdbcWrapper jdbcWrapper = null;
		JapeSession.SessionHandle hnd = null;		
		
		try{
			hnd = JapeSession.open();
			hnd.setReuseJDBCConnection(true);
			
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbcWrapper = dwfFacade.getJdbcWrapper();
			jdbcWrapper.openSession();
			
			ConsultaProdutosHelper.DetalhesEstoqueParam detalhesEstoqueParam = new ConsultaProdutosHelper.DetalhesEstoqueParam();
			
			detalhesEstoqueParam.setCtx(ctx);
			detalhesEstoqueParam.setDwfFacade(dwfFacade);
			detalhesEstoqueParam.setJdbcWrapper(jdbcWrapper);
			detalhesEstoqueParam.setPrefixConfConsultaProdutos("ConsProdCfg");
				
			ConsultaProdutosHelper.getDetalhesEstoques(detalhesEstoqueParam);
			
		}catch (Exception e) {
			MGEModelException.throwMe(e);			
		}finally{
			JapeSession.close(hnd);
			JdbcWrapper.closeSession(jdbcWrapper);
		}
    }
    
    // SQL expression for the stock held in the WMS dock, zero when there is none
    private String getSqlEstoqueDocaWMS(String aliasTGFEST){
    	StringBuffer sqlEstDocaWMS = new StringBuffer();
    	sqlEstDocaWMS.append("	nullValue(");
    	// The ${user.name} placeholder is left in the SQL text for later substitution; the
    	// function is called with the product, control, company and location of the given stock
    	// alias.
    	sqlEstDocaWMS.append("  ${user.name}F_WMS_GETESTOQUEDOCA(").append(aliasTGFEST).append(".CODPROD,").append(aliasTGFEST).append(".CONTROLE,").append(aliasTGFEST).append(".CODEMP, ").append(aliasTGFEST).append(".CODLOCAL)");
    	sqlEstDocaWMS.append("  ,0) ");
    	
    	return sqlEstDocaWMS.toString();
    }

    
    /**
     * Returns the net price of a serial number: the table price less the percentage discount of
     * its damage record, if any.
     */
    public void getValorLiquidoSerie(ServiceContext ctx) throws MGEModelException {
    	
    	JapeSession.SessionHandle hnd = null;
    	try {
    		hnd = JapeSession.open();
    		
    		Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(),"params");
    		BigDecimal codProd = XMLUtils.getRequiredAttributeAsBigDecimal(params, "codProd");
    		BigDecimal nuTab = XMLUtils.getAttributeAsBigDecimal(params, "nuTab");
    		String serie = XMLUtils.getAttributeAsString(params, "serie");
    		
    		BigDecimal valorLiquido = null;
    		BigDecimal codTab = getCodTab(nuTab);
    		
    		Timestamp hoje = new Timestamp(TimeUtils.getToday());
    		
    		// A missing or zero table code uses the zero-table sales price for today; otherwise
    		// the price comes from the given table.
    		if(BigDecimalUtil.getValueOrZero(codTab).intValue() == 0) {
    			valorLiquido = ComercialUtils.obtemPrecoTabelaZero(codProd, null, hoje, null).getValorVenda();
    		} else {
    			valorLiquido = ComercialUtils.obtemPreco3(nuTab, codProd, null, null, null);
    		}
    		
    		// The damage record is looked up only for a nonzero price, since a discount on zero
    		// changes nothing.
    		if(BigDecimalUtil.getValueOrZero(valorLiquido).doubleValue() != 0) {
    			Collection<DynamicVO> registroAvaria = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(new FinderWrapper("RegistroAvaria", "this.NROSERIE = ? ", new Object[]{serie}));
    			if(!registroAvaria.isEmpty()) {
    				// When several damage records share the serial number, only the first returned
    				// is used.
    				DynamicVO registroVO = registroAvaria.iterator().next();
    				// Subtracts the discount percentage and rounds to 2 places, e.g. 200.00 with
    				// PERCDESC 15 gives 200 - 30 = 170.00.
    				valorLiquido = BigDecimalUtil.getRounded(valorLiquido.subtract(valorLiquido.multiply(registroVO.asBigDecimalOrZero("PERCDESC")).divide(BigDecimalUtil.CEM_VALUE, BigDecimalUtil.MATH_CTX)), 2);
    			}
    		}
    		
    		// A null price is answered as 0.
    		ctx.getBodyElement().setAttribute("vlrLiquido", BigDecimalUtil.getValueOrZero(valorLiquido).toString());
    		
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}
    
    /**
     * Sends the product's volumes inside a "dados" element, filled by the helper over the open
     * wrapper.
     */
    public void getVolumesDetalhesPreco(ServiceContext ctx) throws MGEModelException {
		
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbcWrapper = null;
		
		try {
			hnd = JapeSession.open();
			
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
			jdbcWrapper.openSession();
			
			Element criterio = XMLUtils.getRequiredChild(ctx.getRequestBody(),"criterio");
			
			BigDecimal codProd = XMLUtils.getRequiredAttributeAsBigDecimal(criterio, "CODPROD");

			Element volumeElement = new Element("dados");
			ConsultaProdutosHelper.mandarVolumes(codProd, volumeElement, jdbcWrapper);
			
			ctx.getBodyElement().addContent(volumeElement);
			
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
			JdbcWrapper.closeSession(jdbcWrapper);
		}
	}
    
    public void getDetalhesPrecos(final ServiceContext ctx) throws MGEModelException {
		
		JapeSession.SessionHandle hnd = null;		
		try{
			
			hnd = JapeSession.open();
			hnd.setReuseJDBCConnection(true);
			
			final EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			
			// The price details are built inside a fake transaction bound to this session, which
			// is closed afterwards in finally.
			hnd.execWithFakeTX(new JapeSession.TXBlock() {				
				@Override
				public void doWithTx() throws Exception {
					ConsultaProdutosSPBean.this.getDetalhesPrecosInterno(ctx, dwfEntityFacade);
				}
			});
			
		}catch(Exception e){
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}
}
