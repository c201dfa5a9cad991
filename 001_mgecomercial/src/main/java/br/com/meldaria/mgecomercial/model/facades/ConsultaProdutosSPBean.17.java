package br.com.meldaria.mgecomercial.model.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.centrais.ConsultaProdutosHelper;
import br.com.meldaria.modelcore.custommodule.CustomModuleLoader;
import br.com.meldaria.modelcore.custompanel.CustomPanel;
import br.com.meldaria.modelcore.custompanel.CustomPanelMetadados;
import br.com.meldaria.modelcore.custompanel.CustomPanelResult;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;
import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import javax.ejb.EJBException;
import javax.ejb.FinderException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import org.jdom.Element;

public class ConsultaProdutosSPBean implements SessionBean {

	private SessionContext sessionContext;

	private static class PainelPersonalizadoInfo {
		private String titulo;
		private String codModulo;
		private String nomeClasse;
		private String expressao;

		public PainelPersonalizadoInfo(String titulo, String expressao, String codModulo, String nomeClasse) {
			this.titulo = titulo;
			this.expressao = expressao;
			this.codModulo = codModulo;
			this.nomeClasse = nomeClasse;
		}

		public String getTitulo() {
			return titulo;
		}

		public void setTitulo(String titulo) {
			this.titulo = titulo;
		}

		public String getExpressao() {
			return expressao;
		}

		public void setExpressao(String expressao) {
			this.expressao = expressao;
		}

		public String getCodModulo() {
			return codModulo;
		}

		public void setCodModulo(String codModulo) {
			this.codModulo = codModulo;
		}

		public String getNomeClasse() {
			return nomeClasse;
		}

		public void setNomeClasse(String nomeClasse) {
			this.nomeClasse = nomeClasse;
		}
	}

	public void getMetadadosPainelPersonalizado(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbcWrapper = null;

		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbcWrapper = dwfFacade.getJdbcWrapper();
			jdbcWrapper.openSession();

			Element paramElement = XMLUtils.getRequiredChild(ctx.getRequestBody(),"param");
			String idPainel = XMLUtils.getRequiredAttributeAsString(paramElement,"idPainel");
			String resourceID = XMLUtils.getRequiredAttributeAsString(paramElement,"resourceID");
			boolean isHtml = XMLUtils.getAttributeAsBoolean(paramElement, "isHTML");
			
			BigDecimal codUsuLogado = ((AuthenticationInfo) ctx
					.getAutentication()).getUserID();

			PainelPersonalizadoInfo infoPainel = getInfoPainelPersonalizado(idPainel,resourceID,codUsuLogado);
			
			String tipoComp = "";
			if (isHtml) {
				tipoComp = getTipoComp(idPainel,resourceID,codUsuLogado);
			}
			

			if (infoPainel == null) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00807", new Exception(String.format("Não foi possível obter as configurações do Painel Personalizado [%s]", idPainel)));
			}

			ResultSet rset = null;
			ResultSetMetaData rsetMetada = null;				

			Element colunasElement = new Element("colunas");

			if ((StringUtils.isNotEmpty(infoPainel.getCodModulo())) && (StringUtils.isNotEmpty(infoPainel.getNomeClasse()))) {
				// Caso o Painel Personalizado utilize uma Classe Custom (Java)
				Class<?> clazz = null;				
				// Any loading error is swallowed so that it surfaces below as the "class not
				// found" error COM_E00810.
				try {
					clazz = getContextoCustomPanel(infoPainel.getCodModulo(), infoPainel.getNomeClasse());
				} catch (Exception e) {
					// falha ao carregar a classe é tratada abaixo como classe não encontrada
				}

				if (clazz == null) {
					throw (MGEModelException) SKError.registry(TSLevel.ERROR, "COM_E00810", new MGEModelException(String.format("Classe Java definida na Configuração do Painel Personalizado '%s' não encontrada.", infoPainel.getTitulo())));
				}

	        	Map<String, Object> parameters = new HashMap<String, Object>();

    			// Parameter value 0 marks alternative products as one-directional; the flag and
    			// the substitutes flag are passed as "S" only when set and are absent otherwise.
    			boolean unidirecional = MGECoreParameter.getParameterAsInt("tipo.direcao.produto.alternativo") == 0;
    			boolean permiteCadProdSubst = MGECoreParameter.getParameterAsBoolean("com.permite.cadastro.produtos.substitutos");
    			if (unidirecional) {
    				parameters.put("TIPDIRPROALT", "S");
				}
    			if (permiteCadProdSubst) {
    				parameters.put("PERCADPRODSUBST", "S");
				}

				try {
					CustomPanel customPanel = (CustomPanel) clazz.newInstance();					
					Collection<CustomPanelMetadados> metadados = customPanel.getMetadados(parameters).getMetadados();
					
					for (Iterator<CustomPanelMetadados> itMetadados = metadados.iterator(); itMetadados.hasNext();) {
						CustomPanelMetadados metadadosCampo = itMetadados.next(); 
						
						Element colElement = new Element("col");
						XMLUtils.setAttibuteValue(colElement,"indice", metadadosCampo.getIndice());
						XMLUtils.setAttibuteValue(colElement,"nome", metadadosCampo.getNomeColuna());							
						XMLUtils.setAttibuteValue(colElement,"descricao", metadadosCampo.getDescricao());
						XMLUtils.setAttibuteValue(colElement,"tipo", metadadosCampo.getTipoColuna().getTipo());
						colunasElement.addContent(colElement);
						
					}
					
				} catch (Exception e) {
					e.printStackTrace();
					throw (MGEModelException) SKError.registry(TSLevel.ERROR, "COM_E00809",
							new MGEModelException(String.format("Erro ao carregar a configuração do Painel Personalizado '%s' [%s]: %s", infoPainel.getTitulo(), idPainel, e.getMessage())));					
				}
			} else {
				// Painel baseado em expressão SQL (ou dashboard, quando tipoComp = "B")

				if ("B".equals(tipoComp)) {				
					// A dashboard panel answers with only the NUDSB attribute taken from the
					// expression text and returns before any columns element is added or the query
					// is run.
					XMLUtils.setAttibuteValue(ctx.getBodyElement(),"NUDSB",infoPainel.getExpressao().replaceAll("NUDSB=", ""));
					return;
				}

				// The query runs only to read its column metadata, so every named parameter is
				// bound to zero; an expression using another parameter name would fail here.
				NativeSql sql = new NativeSql(jdbcWrapper);
				sql.appendSql(infoPainel.getExpressao());
				sql.setNamedParameter("CODPROD", BigDecimal.ZERO);
				sql.setNamedParameter("NUTAB", BigDecimal.ZERO);
				sql.setNamedParameter("CODPARC", BigDecimal.ZERO);
				sql.setNamedParameter("CODEMP", BigDecimal.ZERO);				

				try {
					rset = sql.executeQuery();

					rsetMetada = rset.getMetaData();	

					for (int i = 1; i <= rsetMetada.getColumnCount(); i++) {	
						String tipo = null;

						Class<?> classType = Class.forName(rsetMetada.getColumnClassName(i));
						int type = rsetMetada.getColumnType(i);
						if (Number.class.isAssignableFrom(classType)) {
							// Only NUMERIC, INTEGER or SMALLINT columns with scale 0 become "I"; a
							// NUMERIC(10,2) column, or any other numeric type, becomes "F".
							if (((type == Types.NUMERIC) || (type == Types.INTEGER) || (type == Types.SMALLINT)) 
									&& (rsetMetada.getScale(i) == 0)) {
								tipo = "I";
							} else {
								tipo = "F";
							}
						} else if (Date.class.isAssignableFrom(classType)) {
							// Date-typed columns map to "D" only for SQL DATE; TIMESTAMP and other
							// date classes map to "T", and everything that is neither number nor
							// date maps to "S".
							if (type == java.sql.Types.DATE) {
								tipo = "D";
							} else {
								tipo = "T";
							}
						} else {
							tipo = "S";
						}

						Element colElement = new Element("col");
						XMLUtils.setAttibuteValue(colElement,"indice", i);
						XMLUtils.setAttibuteValue(colElement,"nome", buildNomeCampo(rsetMetada.getColumnName(i)));							
						XMLUtils.setAttibuteValue(colElement,"descricao", rsetMetada.getColumnLabel(i));
						XMLUtils.setAttibuteValue(colElement,"tipo", tipo);
						colunasElement.addContent(colElement);

					}

				} catch (Exception e) {
					throw (MGEModelException) SKError.registry(TSLevel.ERROR, "COM_E00808",
							new MGEModelException(String.format("Erro ao executar expressão do Painel Personalizado '%s' [%s]: %s", infoPainel.getTitulo(), idPainel, e.getMessage())));
				} 
			}

			// The columns element is added only after all metadata was built; any error before
			// this leaves the response body without it.
			ctx.getBodyElement().addContent(colunasElement);

		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			// Both the Jape session and the JDBC session are closed on every path, including the
			// early dashboard return.
			JapeSession.close(hnd);
			JdbcWrapper.closeSession(jdbcWrapper);
		}
	}
	public Class getContextoCustomPanel(String codModulo, String nomeClasse) throws Exception
	{
		Class clazz = null;
		
		try {
			clazz = CustomModuleLoader.getClass(EntityFacadeFactory.getDWFFacade(), BigDecimalUtil.valueOf(codModulo), nomeClasse);
		} catch (Exception e) {
			
			throw e;
		}
		return clazz;
	}
	
	public void getDadosPainelPersonalizado(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbcWrapper = null;

		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbcWrapper = dwfFacade.getJdbcWrapper();
			jdbcWrapper.openSession();

			Element paramElement = XMLUtils.getRequiredChild(ctx.getRequestBody(),"param");

			String idPainel = XMLUtils.getRequiredAttributeAsString(paramElement,"idPainel");
			String resourceID = XMLUtils.getRequiredAttributeAsString(paramElement,"resourceID");

			BigDecimal codUsuLogado = ((AuthenticationInfo) ctx.getAutentication()).getUserID();
			BigDecimal codProd = XMLUtils.getContentChildAsBigDecimal(paramElement, "CODPROD");
			BigDecimal nuTab = XMLUtils.getContentChildAsBigDecimal(paramElement, "NUTAB");
			BigDecimal codParc = XMLUtils.getContentChildAsBigDecimal(paramElement, "CODPARC");				
			BigDecimal codEmp = XMLUtils.getContentChildAsBigDecimal(paramElement, "CODEMP");			
			BigDecimal nuNota = XMLUtils.getContentChildAsBigDecimal(paramElement, "NUNOTA");				
			BigDecimal codLocal = XMLUtils.getContentChildAsBigDecimal(paramElement, "CODLOCAL");				
			
			PainelPersonalizadoInfo infoPainel = getInfoPainelPersonalizado(idPainel,resourceID,codUsuLogado);

			if (infoPainel == null) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00811", new Exception(String.format("Não foi possível obter as configurações do Painel Personalizado [%s]", idPainel)));
			}

			ResultSet rset = null;

			Element dadosElement = new Element("dados");

			if ((StringUtils.isNotEmpty(infoPainel.getCodModulo())) && (StringUtils.isNotEmpty(infoPainel.getNomeClasse()))) {

				Timestamp dtNeg = new Timestamp(TimeUtils.getToday());			
				BigDecimal codTipVenda = BigDecimal.ZERO;
				BigDecimal codTipOper = BigDecimal.ZERO;
				String controle = " ";				

				// Sale date, sale type and operation type default to today, zero and zero, and are
				// replaced from the note only when NUNOTA is positive, the note exists and the
				// field is not null.
				if ((nuNota != null) && nuNota.compareTo(BigDecimal.ZERO) > 0) {
					DynamicVO nota;
					try {
						nota = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("CabecalhoNota", nuNota);
						if (nota.containsProperty("DTNEG") && (nota.getProperty("DTNEG") != null)) {
							dtNeg = nota.asTimestamp("DTNEG");
						} 

						if (nota.containsProperty("CODTIPVENDA") && (nota.getProperty("CODTIPVENDA") != null)) {
							codTipVenda = nota.asBigDecimal("CODTIPVENDA");
						} 

						if (nota.containsProperty("CODTIPOPER") && (nota.getProperty("CODTIPOPER") != null)) {
							codTipOper = nota.asBigDecimal("CODTIPOPER");
						} 							
					} catch (FinderException e) {
						// nota não encontrada: mantém os valores padrão
					}					
				}

				try {
					// Caso o Painel Personalizado utilize uma Classe Custom (Java)
					Class<?> clazz = getContextoCustomPanel(infoPainel.getCodModulo(), infoPainel.getNomeClasse());
					if (clazz == null) {
						throw (MGEModelException) SKError.registry(TSLevel.ERROR, "COM_E00813", new MGEModelException("Classe não encontrada."));
					}

					Map<String, Object> parameters = new HashMap<String, Object>();
					parameters.put("CODPROD", codProd);
					// Optional request values are sent to the custom panel as zero when absent,
					// while CODPROD is passed as received and may be null.
					parameters.put("NUNOTA", BigDecimalUtil.getValueOrZero(nuNota));
					parameters.put("NUTAB", BigDecimalUtil.getValueOrZero(nuTab));
					parameters.put("CODPARC", BigDecimalUtil.getValueOrZero(codParc));
					parameters.put("CODEMP", BigDecimalUtil.getValueOrZero(codEmp));
					parameters.put("CODLOCAL", BigDecimalUtil.getValueOrZero(codLocal));
					// A single-space control value is turned into null by getEmptyAsNull before it
					// reaches the custom panel.
					parameters.put("CONTROLE", StringUtils.getEmptyAsNull(controle));
					parameters.put("DTNEG", dtNeg);					
					parameters.put("CODTIPVENDA", codTipVenda);									
					parameters.put("CODTIPOPER", codTipOper);									

					boolean unidirecional = MGECoreParameter.getParameterAsInt("tipo.direcao.produto.alternativo") == 0;
					boolean permiteCadProdSubst = MGECoreParameter.getParameterAsBoolean("com.permite.cadastro.produtos.substitutos");
					if (unidirecional) {
						parameters.put("TIPDIRPROALT", "S");
					}
					if (permiteCadProdSubst) {
						parameters.put("PERCADPRODSUBST", "S");
					}

					CustomPanel customPanel = (CustomPanel) clazz.newInstance();

					try {
						CustomPanelResult customResult = customPanel.buildResult(parameters);
						if (customResult != null) {
							//Crio uma var para guardar o código do produto alternativo, tendo um número inválido como valor padrão.
							BigDecimal codProdAlt = BigDecimal.ZERO;
							Element linhaElement = null;
							String nomeColuna = null;
							Object valorColuna = null;
							String ultimoCodVolPadrao = "";
							String ultimoCodVolAlternativo = "";
							boolean volumePadraoDiferente = false, volumeAlternativoDiferente = false;
							boolean possuiUnidadesAlternativas = false;
							for (Map<String, Object> linha : customResult.getResult()) {
								linhaElement = new Element("linha");
								for(Entry<String, Object> coluna : linha.entrySet()){
									// The first CODVOL seen becomes the reference; any later row
									// with a different CODVOL marks the standard unit as mixed and
									// suppresses the volume structure below.
									if(coluna.getKey().equals("CODVOL")){
										if(ultimoCodVolPadrao.equals("")){
											ultimoCodVolPadrao = (String)coluna.getValue();
										}
										else if(!coluna.getValue().equals(ultimoCodVolPadrao))
											volumePadraoDiferente = true;
									}		
									if(coluna.getKey().equals("CODPROD")){										
										//Localizo o código do produto para fazer depois a consulta pelas unidades alternativas. 
										codProdAlt = (BigDecimal)coluna.getValue();

										//Faço a consulta na TGFVOA para verificar se o 
										//produto possui unidades alternativas. Se sim, retorno
										//o código do volume nessas unidades.
										List<String> codigoVolumeProdAlternativo = this.getCodigoVolumeProdutoAlternativo(codProdAlt, jdbcWrapper);
										// The first alternative unit found across all rows becomes
										// the reference; a different one sets the mixed flag and
										// stops scanning this product's units.
										for (String volumeAlternativo : codigoVolumeProdAlternativo) {
											//Se for a primeira vez que o código está sendo recuperado.
											if(ultimoCodVolAlternativo.equals("")){
												ultimoCodVolAlternativo =  volumeAlternativo;
												continue;
											}
											//Se o codigo volume não for o mesmo do último.
											else if(!volumeAlternativo.equals(ultimoCodVolAlternativo)){
												//Parando o loop
												volumePadraoDiferente=true;
												break;												
											}
										}		
									}

									// The column is written under the name built from its key with
									// its raw value, whether or not it was CODVOL or CODPROD.
									nomeColuna = buildNomeCampo(coluna.getKey());
									valorColuna = coluna.getValue();

									XMLUtils.addContentElement(linhaElement, nomeColuna, valorColuna);

								}
								dadosElement.addContent(linhaElement);
							}
							//Só busco a estrutura de volumes caso não exista mais de um código de volume padrão ou alternativo
							//e CODPROD > 0.
							if(!volumePadraoDiferente && !volumeAlternativoDiferente 
									&& codProdAlt.compareTo(BigDecimal.ZERO) > 0){
								ConsultaProdutosHelper.mandarVolumes(codProdAlt,dadosElement,jdbcWrapper);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						throw (MGEModelException) SKError.registry(TSLevel.ERROR, "COM_E00812",
								new MGEModelException(String.format("Erro ao executar expressão do Painel Personalizado '%s' [%s]: %s", infoPainel.getTitulo(), idPainel, e.getMessage())));
					}					
				} catch (Exception e) {
					e.printStackTrace();
					throw e;
				}
			} else {
				// Painel baseado em expressão SQL
				NativeSql sql = new NativeSql(jdbcWrapper);
				sql.appendSql(infoPainel.getExpressao());			

				// CODPROD is always bound; NUTAB, CODPARC and CODEMP are bound only when sent, so
				// an expression that references an unsent one relies on the SQL layer's handling
				// of an unbound name.
				sql.setNamedParameter("CODPROD", codProd);
				if (nuTab != null) {
					sql.setNamedParameter("NUTAB", nuTab);
				}

				if (codParc != null) {
					sql.setNamedParameter("CODPARC", codParc);				
				}

				if (codEmp != null) {
					sql.setNamedParameter("CODEMP", codEmp);				
				}

				try {
					rset = sql.executeQuery();
				} catch (Exception e) {

					throw (MGEModelException) SKError.registry(TSLevel.ERROR, "COM_E00812",
							new MGEModelException(String.format("Erro ao executar expressão do Painel Personalizado '%s' [%s]: %s", infoPainel.getTitulo(), idPainel, e.getMessage())));
				}

				// Each result row becomes a "linha" element with one child per column, named
				// through buildNomeCampo and holding the value read by column name.
				if (rset != null) {
					ResultSetMetaData rsetMetada = rset.getMetaData();
					while (rset.next()) {
						Element linhaElement = new Element("linha");
						for (int i = 1; i <= rsetMetada.getColumnCount(); i++) {
							String nomeColuna = rsetMetada.getColumnName(i);
							XMLUtils.addContentElement(linhaElement, buildNomeCampo(nomeColuna), (Object) JdbcUtils
									.getTypedFieldFromResultSet(nomeColuna,rset));
						}
						dadosElement.addContent(linhaElement);
					}
				}	
			}			
			ctx.getBodyElement().addContent(dadosElement);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
			JdbcWrapper.closeSession(jdbcWrapper);
		}
	}
	/**
	 * Returns the distinct unit codes of active alternative units for the product, joined to the
	 * unit table; an empty list means the product has none.
	 */
	public List<String> getCodigoVolumeProdutoAlternativo(BigDecimal codProd, JdbcWrapper jdbcWrapper) throws Exception{
		
		List<String> volumesAlternativos = new ArrayList<String>();
		
		StringBuffer sqlVolumes = new StringBuffer();
		
		sqlVolumes.append(" SELECT");
		sqlVolumes.append(" \tDISTINCT VOA.CODVOL ");
		sqlVolumes.append(" FROM");
		sqlVolumes.append(" \tTGFVOA VOA");
		sqlVolumes.append(" \tINNER JOIN TGFVOL VOL ON(VOL.CODVOL = VOA.CODVOL)");
		sqlVolumes.append(" WHERE");
		sqlVolumes.append(" \tVOA.CODPROD = ? AND");
		sqlVolumes.append(" \tVOA.ATIVO = 'S'");
		
		PreparedStatement pstm = jdbcWrapper.getPreparedStatementForSearch(sqlVolumes.toString()); 	
		pstm.setBigDecimal(1, codProd); 				
		
		ResultSet rs = pstm.executeQuery();
		
		// Caso não tenha nenhum resultado, o produto não possui unidades alternativas ativas.
		while (rs.next()) {
			volumesAlternativos.add(rs.getString("CODVOL"));
		}
		return volumesAlternativos;
	}
	
	@Override
	public void setSessionContext(SessionContext ctx) throws EJBException,
			RemoteException {
		this.sessionContext = ctx;
	}
	
	/**
	 * Builds a row with a single "Cadastro_DESCRPROD" column describing the product description as
	 * a registration field.
	 */
	private Element buildLinhaPainelResultadoDefault() throws Exception {
		
		Element linhaElem = new Element("linha");	
		
		Element colunaDescElem = new Element("Cadastro_DESCRPROD");
		XMLUtils.addContentElement(colunaDescElem, "DESCRICAO", "Descri\u00e7\u00e3o");
		XMLUtils.addContentElement(colunaDescElem, "TIPO", "CADASTRO");
		
		linhaElem.addContent(colunaDescElem);
		
		return linhaElem;
	}
	
}
