package br.com.meldaria.mgecomercial.model.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.auth.MGEAuthorizationManager;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.util.CentralCertificacaoUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGEUtils;
import br.com.meldaria.modelcore.util.SASUtil;
import br.com.meldaria.sascomm.SASComm;
import br.com.meldaria.ws.ServiceContext;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import javax.ejb.SessionBean;

import org.jdom.Element;

public class SelecaoDocumentoSPBean implements SessionBean {
	/**
	 * Holds a TOP group name and the comma-separated movement types found for it.
	 */
	private class GrupoTop {
		String nome;
		StringBuffer tipMov;

		public GrupoTop(String nome) {
			this.nome = nome;
			this.tipMov = new StringBuffer();
		}
	}

	/**
	 * Builds the selectable note categories for the logged-in user: per-type access flags, allowed
	 * movement types, TOPs and TOP groups.
	 */
	public void getCategoriasDeNota(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbcWrapper = null;

		try {
			hnd = JapeSession.open();

			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbcWrapper = dwfFacade.getJdbcWrapper();
			jdbcWrapper.openSession();
			jdbcWrapper.setTranslateMacros(true);

			BigDecimal codUsuLogado = ((AuthenticationInfo) ctx.getAutentication()).getUserID();
			BigDecimal codParcUsuLogado = ((AuthenticationInfo) ctx.getAutentication()).getCodParc();

			Element criterio = ctx.getRequestBody().getChild("criterio");

			String tipMovsFiltro = null;
			boolean ehPedidoWeb = false;
			if (criterio != null) {
				tipMovsFiltro = StringUtils.getEmptyAsNull(XMLUtils.getAttributeAsString(criterio, "tipMovs"));
				ehPedidoWeb = XMLUtils.getAttributeAsBoolean(criterio, "pedidoWeb");
			}

			Collection<ComercialUtils.TipoMovimentoAccess> tipsMovAcess = null;
			if (ehPedidoWeb) {
				tipsMovAcess = ComercialUtils.getTiposMovimentoWebWithAcess(codUsuLogado);
			} else {
				tipsMovAcess = ComercialUtils.getTiposMovimentoWithAcess(codUsuLogado);
			}

			Element acessos = new Element("acessos");
			Element categorias = new Element("todasCategorias");
			categorias.setAttribute("DESCRICAO", "Todas");
			Element tiposMovimento = new Element("tiposMov");
			tiposMovimento.setAttribute("DESCRICAO", "Tipo de movimento");
			StringBuffer tipsMovToSql = new StringBuffer();

			Map licenses = SASComm.getLicensedProducts();
			for (ComercialUtils.TipoMovimentoAccess tipMovAcess : tipsMovAcess) {
				ComercialUtils.TipoMovimento tipMov = tipMovAcess.getTipoMovimento();

				// Substring test on the raw filter text: a code counts as allowed when it occurs
				// anywhere in it, so separators in tipMovs are not needed.
				if (tipMovsFiltro != null && tipMovsFiltro.indexOf(tipMov.getCodigo()) == -1) {
					continue;
				}

				MGEAuthorizationManager.MGEResourceAuthorization auth = tipMovAcess.getAuthorization();
				// A type with an authorization object but no granted access is dropped entirely; a
				// null authorization is treated as unrestricted.
				if (auth != null && !auth.hasAnyAuthorization()) {
					continue;
				}

				if ((auth != null) && (auth.itensAcesso.size() > 0)) {
					Element acessoTipMov = new Element("tipMov");
					acessoTipMov.setAttribute("codigo", tipMov.getCodigo());

					Iterator ite = auth.itensAcesso.entrySet().iterator();
					while (ite.hasNext()) {
						Map.Entry entry = (Map.Entry) ite.next();
						String siglaAcesso = (String) entry.getKey();

						Element acesso = new Element("acesso");
						acesso.setAttribute("acao", siglaAcesso);
						acesso.setAttribute("autorizado", auth.hasAuthorization(siglaAcesso) ? "S" : "N");

						acessoTipMov.addContent(acesso);
					}
					acessos.addContent(acessoTipMov);
				}

				// Type "A" is hidden from the lists when SAS is present and neither transport
				// licence is held, but its access entries above are still reported.
				if (("A".equals(tipMov.getCodigo())) && (MGEUtils.isSasPresent())
						&& (!licenses.containsKey(SASUtil.JIVA_CTE_W))
						&& (!licenses.containsKey(SASUtil.CONHECIMENTO_DE_TRANSPORTE_ELETRONICO_W))) {
					continue;
				}

				Element tipMovElem = new Element("tipoMov");
				tipMovElem.setAttribute("CHAVE", tipMov.getCodigo());
				tipMovElem.setAttribute("DESCRICAO", tipMov.getDescricao());
				tiposMovimento.addContent(tipMovElem);

				if (tipsMovToSql.length() > 0) {
					tipsMovToSql.append(",");
				}
				// Codes are built into an IN list as quoted literals, e.g. V and P give 'V','P';
				// when it stays empty both queries below are skipped.
				tipsMovToSql.append("'").append(tipMov.getCodigo()).append("'");
			}

			if (tiposMovimento.getChildren().size() > 0) {
				categorias.addContent(tiposMovimento);
			}

			ctx.getBodyElement().addContent(acessos);

			Element tops = new Element("tops");
			tops.setAttribute("DESCRICAO", "TOP");

			// With no allowed types, no TOP query runs and the "tops" and "grupos" categories stay
			// empty.
			if (tipsMovToSql.length() > 0) {
				Collection<Object> params = new ArrayList();

				StringBuffer sql = new StringBuffer();
				sql.append(" SELECT ");
				sql.append("    TP.CODTIPOPER, ");
				sql.append("    TP.DESCROPER, ");
				sql.append("    TP.TIPMOV ");
				sql.append(" FROM ");
				sql.append("    TGFTOP TP");
				sql.append(" WHERE");
				sql.append(" \tTP.CODTIPOPER <> 0 AND");
				sql.append(" \tTP.TIPMOV IN (").append(tipsMovToSql).append(") AND");
				// Keeps only the most recent active version of each TOP; a TOP whose newest row is
				// inactive still appears through an older active one only if that row holds the
				// maximum active DHALTER.
				sql.append(" \tTP.DHALTER = (SELECT MAX(TP2.DHALTER) ");
				sql.append(" \t\t\t   \t  FROM TGFTOP TP2 ");
				sql.append(" \t\t\t   \t  WHERE ");
				sql.append(" \t\t\t      \tTP2.CODTIPOPER = TP.CODTIPOPER AND ");
				sql.append("      \t\t\t  \tTP2.ATIVO = 'S')");

				appendRestricaoTop(codUsuLogado, params, sql, "U");
				if (codParcUsuLogado != null) {
					appendRestricaoTop(codParcUsuLogado, params, sql, "A");
				}

				// Must run after both restrictions so its parameters are bound after theirs,
				// matching the order of their placeholders in the SQL.
				appendRegrasCentral(codUsuLogado, params, sql);

				sql.append(" ORDER BY TP.DESCROPER");

				PreparedStatement pstm = jdbcWrapper.getPreparedStatementForSearch(sql.toString());

				int index = 1;
				for (Object param : params) {
					pstm.setObject(index, param);
					index++;
				}

				ResultSet rs = pstm.executeQuery();
				while (rs.next()) {
					Element top = new Element("top");
					top.setAttribute("CODTIPOPER", rs.getBigDecimal(1).toString());
					top.setAttribute("DESCRICAO", rs.getString(2));
					top.setAttribute("TIPMOV", rs.getString(3));
					tops.addContent(top);
				}

			}

			if (tops.getChildren().size() > 0) {
				categorias.addContent(tops);
			}

			// TreeMap keeps groups in alphabetical order of the trimmed name, so the response
			// lists them sorted.
			Map<String, GrupoTop> grupos = new TreeMap();
			if (tipsMovToSql.length() > 0) {
				Collection<Object> params = new ArrayList();

				StringBuffer sql = new StringBuffer();
				sql.append(" SELECT");
				sql.append(" \tTP.GRUPO,");
				sql.append(" \tTP.TIPMOV");
				sql.append(" FROM ");
				sql.append(" \tTGFTOP TP");
				sql.append(" WHERE");
				sql.append(" \tTP.TIPMOV IN (").append(tipsMovToSql).append(") AND");
				sql.append(" \tTP.CODTIPOPER <> 0 AND");
				sql.append(" \tTP.DHALTER = (SELECT MAX(TP2.DHALTER)");
				sql.append(" \t\t\t   \t  FROM TGFTOP TP2");
				sql.append(" \t\t\t   \t  WHERE");
				sql.append(" \t\t\t      \tTP2.CODTIPOPER = TP.CODTIPOPER AND");
				// This query keeps the latest version at or before the database date, active or
				// not, while the TOP list above keeps the latest active version, so the two lists
				// can differ.
				sql.append("      \t\t\t  \tTP2.DHALTER <= dbDate())");

				sql.append(criterioRestricaoTOP());

				// These five values mirror appendRestricaoTop for the user; they must follow the
				// same order as the placeholders in criterioRestricaoTOP().
				params.add(codUsuLogado);
				params.add("U");
				params.add("U");
				params.add(codUsuLogado);
				params.add("U");

				if (codParcUsuLogado != null) {
					sql.append(criterioRestricaoTOP());
					params.add(codParcUsuLogado);
					params.add("A");
					params.add("A");
					params.add(codParcUsuLogado);
					params.add("A");
				}

				sql.append(" GROUP BY");
				sql.append(" \tTP.GRUPO,");
				sql.append(" \tTP.TIPMOV");

				PreparedStatement pstm = jdbcWrapper.getPreparedStatementForSearch(sql.toString());

				int index = 1;
				for (Object param : params) {
					pstm.setObject(index, param);
					index++;
				}

				ResultSet rs = pstm.executeQuery();
				while (rs.next()) {
					String descrGrupo = rs.getString(1);
					// Null or empty group names are gathered under one "Sem grupo" entry.
					if (StringUtils.getEmptyAsNull(descrGrupo) == null) {
						descrGrupo = "Sem grupo";
					}

					// The key is trimmed so names that differ only by outer spaces share one
					// group; the shown name is from the first row seen.
					String chaveGrupo = descrGrupo.trim();
					GrupoTop grupoTop = (GrupoTop) grupos.get(chaveGrupo);
					if (grupoTop == null) {
						grupoTop = new GrupoTop(descrGrupo);
						grupoTop.tipMov.append(rs.getString(2));
						grupos.put(chaveGrupo, grupoTop);
					} else {
						// A group joins its movement types with commas, e.g. rows (G,V) and (G,P)
						// give "V,P".
						grupoTop.tipMov.append(",");
						grupoTop.tipMov.append(rs.getString(2));
					}
				}
			}
			Element gruposElem = new Element("grupos");
			gruposElem.setAttribute("DESCRICAO", "Grupo");
			for (Map.Entry<String, GrupoTop> entry : grupos.entrySet()) {
				GrupoTop grupoTop = entry.getValue();
				Element grupo = new Element("grupo");
				grupo.setAttribute("DESCRICAO", grupoTop.nome);
				grupo.setAttribute("TIPSMOV", grupoTop.tipMov.toString());
				gruposElem.addContent(grupo);
			}

			if (gruposElem.getChildren().size() > 0) {
				categorias.addContent(gruposElem);
			}

			// The categories element is only sent when at least one category has content.
			if (categorias.getChildren().size() > 0) {
				ctx.getBodyElement().addContent(categorias);
			}
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			// The session handle is closed before the JDBC session so both are released even when
			// the body fails.
			JapeSession.close(hnd);

			if (jdbcWrapper != null) {
				jdbcWrapper.closeSession();
			}
		}
	}

	private void appendRegrasCentral(BigDecimal codUsuLogado, Collection<Object> params, StringBuffer sql)
			throws Exception {
		CentralCertificacaoUtils.FiltroCentral filtro = CentralCertificacaoUtils.buildRegraCentral(codUsuLogado, "TOP", "TP", "CODTIPOPER");
		if ((filtro != null) && (filtro.getWhere() != null)) {
			sql.append(" AND (").append(filtro.getWhere()).append(")");

			if (filtro.getParametros() != null) {
				params.addAll(filtro.getParametros());
			}
		}
	}

	// Replaces the certification-center placeholder in the SQL template with the built filter
	private void appendRegrasCentralNew(BigDecimal codUsuLogado, Collection<Object> params, StringBuffer sql)
			throws Exception {
		CentralCertificacaoUtils.FiltroCentral filtro = CentralCertificacaoUtils.buildRegraCentral(codUsuLogado, "TOP", "TPO", "CODTIPOPER");
		if ((filtro != null) && (filtro.getWhere() != null)) {
			StringUtils.replaceString("--${CENTRAL_CERTIFICACAO}", " AND ( " + filtro.getWhere() + ")", sql);

			if (filtro.getParametros() != null) {
				params.addAll(filtro.getParametros());
			}
		}
	}

	// Replaces the TOP restriction placeholder for user ("U") or partner ("A") and adds its parameters
	private void appendRestricaoTopNew(BigDecimal codUsuLogado, Collection<Object> params, StringBuffer sql,
			String tipo) {
		// endsWith on a one-letter literal matches tipo "U" or "A" exactly, and also an empty
		// tipo, which then takes the user branch.
		if ("U".endsWith(tipo)) {
			StringUtils.replaceString("--${RESTRICAO_TOP_USUARIO}", criterioRestricaoTOP("TPO", true), sql);
		} else if ("A".endsWith(tipo)) {
			StringUtils.replaceString("--${RESTRICAO_TOP_PARC}", criterioRestricaoTOP("TPO", false), sql);
		}

		// The leading dash keeps index 0 unused, so only "U" (index 1) or "A" (index 3) add
		// parameters; any other tipo adds none and leaves the SQL unchanged.
		if ("-U-A".indexOf(tipo) > 0) {
			params.add(codUsuLogado);
			params.add(tipo);
			// Only the user restriction binds codUsuLogado twice more, so its template must have
			// two more placeholders than the partner one; the order here must match
			// criterioRestricaoTOP("TPO", true).
			if ("U".equals(tipo)) {
				params.add(codUsuLogado);
			}
			params.add(tipo);
			params.add(codUsuLogado);
			params.add(tipo);
			if ("U".equals(tipo)) {
				params.add(codUsuLogado);
			}
		}
	}

	private void appendRestricaoTop(BigDecimal codUsuLogado, Collection<Object> params, StringBuffer sql,
			String tipo) {
		// Each call appends one restriction block and adds exactly five parameters in this order;
		// the block's placeholders must stay in that order or the bind indexes shift.
		sql.append(criterioRestricaoTOP());
		params.add(codUsuLogado);
		params.add(tipo);
		params.add(tipo);
		params.add(codUsuLogado);
		params.add(tipo);
	}

	/**
	 * Lists the products of the given notes with pending quantity and stock balance, either per
	 * item of the first note or summed across all notes.
	 */
	public void getProdutosDaNota(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbcWrapper = null;
		try {

			Element criterio = XMLUtils.getRequiredChild(ctx.getRequestBody(), "criterio");
			boolean agrupar = XMLUtils.getAttributeAsBoolean(criterio, "agrupar");
			Collection<Element> listNotasElem = XMLUtils.getRequiredChild(criterio, "notas").getChildren();

			Collection<BigDecimal> notas = new ArrayList();
			for (Element notaElem : listNotasElem) {
				notas.add(XMLUtils.getRequiredContentAsBigDecimal(notaElem));
			}

			Collection<Object> params = new ArrayList();

			hnd = JapeSession.open();

			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbcWrapper = dwfFacade.getJdbcWrapper();
			jdbcWrapper.openSession();

			StringBuffer sql = new StringBuffer();
			sql.append(" SELECT");
			sql.append("\tITE.CODEMP,");
			sql.append("\tPRO.REFERENCIA,");
			sql.append("\tITE.CODPROD,");
			sql.append("\tITE.CODLOCALORIG,");
			sql.append("\tLOC.DESCRLOCAL,");
			sql.append("\tITE.CONTROLE,");
			sql.append("\tPRO.DESCRPROD,");
			sql.append("\tITE.CODVOL,");
			sql.append("\tGRU.VALEST,");
			sql.append("\tITE.RESERVA,");
			sql.append("\tITE.PENDENTE,");
			sql.append("\tPRO.CODGRUPOPROD,");
			sql.append("\tGRU.DESCRGRUPOPROD,");
			if (agrupar) {
				sql.append("\tSUM(ITE.QTDNEG) AS QTDNEG,");
				sql.append("\tSUM(ITE.QTDENTREGUE) AS QTDENTREGUE,");
				sql.append("\tSUM(ITE.QTDNEG - ITE.QTDENTREGUE) AS QTDPENDENTE");
			} else {
				sql.append("\tITE.SEQUENCIA,");
				sql.append("\tITE.QTDNEG,");
				sql.append("\tITE.QTDENTREGUE,");
				sql.append("\tITE.QTDNEG - ITE.QTDENTREGUE AS QTDPENDENTE");
			}
			sql.append(" FROM");
			sql.append("\tTGFITE ITE,");
			sql.append(" \tTGFPRO PRO,");
			sql.append(" \tTGFGRU GRU,");
			sql.append(" \tTGFLOC LOC");
			sql.append(" WHERE");
			sql.append("\tITE.CODPROD = PRO.CODPROD AND");
			sql.append("\tITE.CODLOCALORIG = LOC.CODLOCAL AND");
			if (agrupar) {
				sql.append(" ITE.NUNOTA ");
				StringBuffer exprNotas = new StringBuffer();
				for (BigDecimal nota : notas) {
					// One placeholder per note, e.g. three notes give " IN( ?, ?, ? )"; an empty
					// notes list leaves no list after IN.
					exprNotas.append((exprNotas.length() == 0) ? " IN( ?" : ", ?");
					params.add(nota);
				}
				sql.append(exprNotas).append(" ) AND ");
			} else {
				sql.append(" ITE.NUNOTA = ? AND");
				// Without grouping only the first note is read; an empty notes list fails here.
				params.add(notas.iterator().next());
			}
			sql.append("\tPRO.CODGRUPOPROD = GRU.CODGRUPOPROD ");

			if (agrupar) {
				sql.append(" GROUP BY");
				sql.append(" \tITE.CODEMP,");
				sql.append(" \tPRO.REFERENCIA,");
				sql.append(" \tITE.CODPROD,");
				sql.append(" \tITE.CODLOCALORIG,");
				sql.append(" \tLOC.DESCRLOCAL,");
				sql.append(" \tITE.CONTROLE,");
				sql.append(" \tPRO.DESCRPROD,");
				sql.append("\tITE.CODVOL,");
				sql.append(" \tGRU.VALEST,");
				sql.append(" \tITE.RESERVA,");
				sql.append(" \tITE.PENDENTE,");
				sql.append(" \tPRO.CODGRUPOPROD,");
				sql.append(" \tGRU.DESCRGRUPOPROD");
			} else {
				// Only items with a positive sequence are listed when not grouping.
				sql.append("\tAND ITE.SEQUENCIA > 0");
			}

			if (agrupar) {
				sql.append(" ORDER BY PRO.DESCRPROD");
			} else {
				sql.append(" ORDER BY ITE.SEQUENCIA, PRO.DESCRPROD");
			}

			NativeSql nativeSql = new NativeSql(jdbcWrapper);
			nativeSql.addParameter(params);
			ResultSet rs = nativeSql.executeQuery(sql.toString());

			Element produtos = new Element("produtos");
			while (rs.next()) {
				Element produto = new Element("produto");

				BigDecimal qtd = rs.getBigDecimal("QTDPENDENTE");
				if (qtd == null) {
					qtd = BigDecimal.ZERO;
				}

				String codVol = rs.getString("CODVOL");
				String controle = rs.getString("CONTROLE");
				BigDecimal codProd = rs.getBigDecimal("CODPROD");
				BigDecimal qtdNeg = rs.getBigDecimal("QTDNEG");

				// intValue truncates, so a quantity below one, e.g. 0.5, is not multiplied; a null
				// QTDNEG fails here.
				if (qtdNeg.intValue() > 0) {
					BigDecimal multQtd = ComercialUtils.getMultiplicadorQuantidade(codProd, codVol, controle);
					if (multQtd != null) {
						// The multiplied quantity is rounded to whole units, e.g. 2.5 times 3
						// gives 8.
						qtdNeg = BigDecimalUtil.getRounded(multQtd.multiply(qtdNeg), 0);
					}
				}

				XMLUtils.addContentElement(produto, "REFERENCIA", rs);
				XMLUtils.addContentElement(produto, "CODPROD", codProd);
				XMLUtils.addContentElement(produto, "CODLOCALORIG", rs);
				XMLUtils.addContentElement(produto, "DESCRLOCAL", rs);
				XMLUtils.addContentElement(produto, "CONTROLE", controle);
				XMLUtils.addContentElement(produto, "DESCRPROD", rs);
				XMLUtils.addContentElement(produto, "QTDNEG", qtdNeg);
				XMLUtils.addContentElement(produto, "QTDENTREGUE", rs);
				XMLUtils.addContentElement(produto, "QTDPENDENTE", qtd);
				XMLUtils.addContentElement(produto, "CODGRUPOPROD", rs);
				XMLUtils.addContentElement(produto, "DESCRGRUPOPROD", rs);
				XMLUtils.addContentElement(produto, "RESERVA", rs);
				XMLUtils.addContentElement(produto, "PENDENTE", rs);

				Map<String, Object> config = new HashMap();
				config.put("CODEMP", rs.getBigDecimal("CODEMP"));
				config.put("CODPROD", rs.getBigDecimal("CODPROD"));
				config.put("CONTROLE", rs.getString("CONTROLE"));
				config.put("CODLOCAL", rs.getString("CODLOCALORIG"));
				config.put("VALEST", rs.getString("VALEST"));
				config.put("VALIDAESTLOCAL", Boolean.valueOf(true));
				config.put("VALIDAESTCONTROLE", Boolean.valueOf(true));

				BigDecimal saldoProduto = ComercialUtils.getSaldoProduto(config, jdbcWrapper);
				String reserva = rs.getString("RESERVA");
				String pendente = rs.getString("PENDENTE");

				// The pending quantity is subtracted from the balance only when the item neither
				// reserves nor is marked "N" for pending.
				if (("S".equals(reserva)) || ("N".equals(pendente))) {
					XMLUtils.addContentElement(produto, "SALDO", saldoProduto);
				} else {
					XMLUtils.addContentElement(produto, "SALDO", saldoProduto.subtract(qtd));
				}

				produtos.addContent(produto);
			}

			ctx.getBodyElement().addContent(produtos);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);

			if (jdbcWrapper != null) {
				jdbcWrapper.closeSession();
			}
		}
	}

}
