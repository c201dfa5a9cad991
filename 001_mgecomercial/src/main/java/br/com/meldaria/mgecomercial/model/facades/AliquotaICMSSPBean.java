/*
 * Serves the ICMS rate screens as an EJB session bean. Each service method reads its input from
 * the request XML in a ServiceContext, opens a JapeSession, and works on the TGFICM rate table and
 * related tables through NativeSql or the DWF entity facade. Each then appends its result elements
 * to the response body. buildTreeAliquotas groups rate rows into an origin UF, destination UF,
 * first restriction and second restriction tree, using the private UnidadeFederativa,
 * DadosAliquota and RestricaoAliquota holders and getDescricaoRestricao for labels; when a
 * parameter is on, the ordena helpers sort the restrictions. The other service methods fill
 * restriction combos, copy rate rows to new UFs, restore earlier field values, store restriction
 * priority pairs and test a filter against a stored query, and every one closes its JapeSession in
 * a finally block.
 */
package br.com.meldaria.mgecomercial.model.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.EntityPropertyDescriptor;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.comercial.impostos.LoaderQueryImpostos;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;
import br.com.meldaria.modelcore.metadata.FieldOption;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Element;

public class AliquotaICMSSPBean implements SessionBean {

	/**
	 * Handed in by the container through setSessionContext. It is read only by
	 * throwMGEModelExceptionRollingBack, to mark the current transaction for rollback.
	 */
	private SessionContext sessionContext;

	/**
	 * Este método constrói a árvore de alíquotas de ICMS.
	 * 
	 * @throws MGEModelException
	 */
	public void buildTreeAliquotas(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		try {
			hnd = JapeSession.open();

			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();

			// The request must carry a "param" child. Its showAliqComCodigoUf flag picks which
			// label origin nodes show: descricao, or descricaoShow with the code in parentheses.
			Element dadosAliq = XMLUtils.getRequiredChild(ctx.getRequestBody(), "param");

			Boolean showAliqComCodigoUf = XMLUtils.getAttributeAsBoolean(dadosAliq, "showAliqComCodigoUf");

			// Returns one row per TGFICM rate, joined twice to TSIUFS to get the origin and
			// destination abbreviations and names. The join is an inner join, so a rate whose UF
			// code has no TSIUFS row is not returned. Rows come ordered by origin and IDALIQ, and
			// that order carries into each second-level list, because the lists keep their
			// insertion order.
			NativeSql sqlAliq = new NativeSql(jdbc);
			sqlAliq.appendSql(" SELECT ");
			sqlAliq.appendSql(" 	  UFS.CODUF AS CODUFORIG, ");
			sqlAliq.appendSql("  	  UFS2.CODUF AS CODUFDEST,");
			sqlAliq.appendSql(" 	  UFS.UF AS UFORIG, ");
			sqlAliq.appendSql("       UFS.DESCRICAO AS DESCORIG, ");
			sqlAliq.appendSql("       UFS2.UF AS UFDEST, ");
			sqlAliq.appendSql("       UFS2.DESCRICAO AS DESCDEST, ");
			sqlAliq.appendSql("       ICM.TIPRESTRICAO, ");
			sqlAliq.appendSql("       ICM.TIPRESTRICAO2, ");
			sqlAliq.appendSql("       ICM.CODRESTRICAO, ");
			sqlAliq.appendSql("       CODRESTRICAO2, ");
			sqlAliq.appendSql("       ICM.IDALIQ, ");
			sqlAliq.appendSql("       ICM.SEQUENCIA ");
			sqlAliq.appendSql(" FROM  ");
			sqlAliq.appendSql("      TGFICM ICM, TSIUFS UFS, TSIUFS UFS2 ");
			sqlAliq.appendSql(" WHERE ");
			sqlAliq.appendSql("      UFS.CODUF = ICM.UFORIG ");
			sqlAliq.appendSql("      AND UFS2.CODUF = ICM.UFDEST ");
			sqlAliq.appendSql(" ORDER BY ");
			sqlAliq.appendSql(" 	 ICM.UFORIG, ");
			sqlAliq.appendSql(" 	 ICM.IDALIQ ");
			

			// Utilizando uma TreeMap que ordena todos os objetos inseridos pela chave
			Map<UnidadeFederativa, Map<UnidadeFederativa, Map<DadosAliquota, List<DadosAliquota>>>> ufDestPorUfOrig = new TreeMap<UnidadeFederativa, Map<UnidadeFederativa, Map<DadosAliquota, List<DadosAliquota>>>>();

			// Maps each TIPRESTRICAO option value from the data dictionary to its description.
			// getDescricaoRestricao uses the same map to label both the first and the second
			// restriction types.
			Collection<FieldOption> tipRestricaoOptions = DataDictionaryUtils.getFieldOptions("TGFICM", "TIPRESTRICAO");

			Map<String, String> mapRestricaoOptions = new HashMap<String, String>();

			for (FieldOption fieldOption : tipRestricaoOptions) {
				mapRestricaoOptions.put(fieldOption.getValue(), fieldOption.getDescription());
			}

			// When this parameter is off, first-restriction labels show only the type description.
			// Second-restriction labels still get "-code" whenever getDescricaoRestricao finds a
			// positive code and a type other than "S".
			boolean imprimirCodPrimeiraRestricao = MGECoreParameter
					.getParameterAsBoolean("com.imprime.cogido.primeira.restricao.arvore.aliquota.icms");

			// Populando os objetos com os dados retornados
			ResultSet rsAliquota = sqlAliq.executeQuery();
			// Fills a three-level tree: origin UF to destination UF to first-restriction label to
			// the list of second-restriction entries. Every level is a TreeMap, so the order comes
			// from each key's compareTo, not from the query order.
			while (rsAliquota.next()) {

				// A new UnidadeFederativa is built for every row. The TreeMap lookup compares by
				// description and then code, so it finds the key inserted by an earlier row, and
				// that earlier instance stays as the key. descricaoShow is filled only for
				// origins, because only origin nodes display it.
				UnidadeFederativa ufOrigem = new UnidadeFederativa();
				ufOrigem.codigo = rsAliquota.getBigDecimal("CODUFORIG");
				ufOrigem.descricao = rsAliquota.getString("UFORIG") + " - " + rsAliquota.getString("DESCORIG");
				ufOrigem.descricaoShow = rsAliquota.getString("UFORIG") + " - " + rsAliquota.getString("DESCORIG") + " ("
						+ rsAliquota.getBigDecimal("CODUFORIG") + ")";

				UnidadeFederativa ufDestino = new UnidadeFederativa();
				ufDestino.codigo = rsAliquota.getBigDecimal("CODUFDEST");
				ufDestino.descricao = rsAliquota.getString("UFDEST") + " - " + rsAliquota.getString("DESCDEST");

				// Get-or-create for the nested maps. The first row of each origin and destination
				// pair creates the inner TreeMaps, and later rows reuse them.
				Map<UnidadeFederativa, Map<DadosAliquota, List<DadosAliquota>>> restricaoPorUfDest = ufDestPorUfOrig
						.get(ufOrigem);
				if (restricaoPorUfDest == null) {
					restricaoPorUfDest = new TreeMap<UnidadeFederativa, Map<DadosAliquota, List<DadosAliquota>>>();
					ufDestPorUfOrig.put(ufOrigem, restricaoPorUfDest);
				}

				Map<DadosAliquota, List<DadosAliquota>> restricoes = restricaoPorUfDest.get(ufDestino);
				if (restricoes == null) {
					restricoes = new TreeMap<DadosAliquota, List<DadosAliquota>>();
					restricaoPorUfDest.put(ufDestino, restricoes);
				}

				// aliquota1 and aliquota2 share one RestricaoAliquota and differ only in their
				// label. aliquota1 carries the first-restriction label and aliquota2 the
				// second-restriction label.
				DadosAliquota aliquota1 = new DadosAliquota();
				RestricaoAliquota aliquota = new RestricaoAliquota(rsAliquota.getString("TIPRESTRICAO"),
						rsAliquota.getBigDecimal("CODRESTRICAO"), rsAliquota.getString("TIPRESTRICAO2"),
						rsAliquota.getBigDecimal("CODRESTRICAO2"), rsAliquota.getBigDecimal("IDALIQ"),
						rsAliquota.getBigDecimal("SEQUENCIA"));
				aliquota1.aliquota = aliquota;
				aliquota1.descricaoRestricao = getDescricaoRestricao(aliquota, "TIPRESTRICAO", mapRestricaoOptions,
						imprimirCodPrimeiraRestricao);

				DadosAliquota aliquota2 = new DadosAliquota();
				aliquota2.aliquota = aliquota;
				aliquota2.descricaoRestricao = getDescricaoRestricao(aliquota, "TIPRESTRICAO2", mapRestricaoOptions,
						imprimirCodPrimeiraRestricao);

				// aliquota1 is the grouping key. Because DadosAliquota compares only by label,
				// rows with the same first-restriction label under one UF pair fall into a single
				// key, and the first such row's RestricaoAliquota is kept. Each row's aliquota2 is
				// appended to that key's list.
				if (!restricoes.containsKey(aliquota1)) {
					restricoes.put(aliquota1, new ArrayList<DadosAliquota>());
				}

				restricoes.get(aliquota1).add(aliquota2);
			}
			rsAliquota.close();

			// Construindo o XML a partir dos dados recolhidos
			Element aliquotasICMSElem = new Element("aliquotasICMS");

			// Builds the response tree as nested "node" elements in the TreeMap order. For
			// example, origins are sorted by their "UF - name" text, and by code when the text
			// ties.
			for (Map.Entry<UnidadeFederativa, Map<UnidadeFederativa, Map<DadosAliquota, List<DadosAliquota>>>> entry : ufDestPorUfOrig
					.entrySet()) {

				Element ufOrigElem = new Element("node");
				XMLUtils.setAttibuteValue(ufOrigElem, "codUfOrig", entry.getKey().codigo);
				XMLUtils.setAttibuteValue(ufOrigElem, "descricao",
						showAliqComCodigoUf ? entry.getKey().descricaoShow : entry.getKey().descricao);

				for (Map.Entry<UnidadeFederativa, Map<DadosAliquota, List<DadosAliquota>>> entryRestricao : entry
						.getValue().entrySet()) {
					// Destination nodes repeat the origin code, and deeper nodes repeat both
					// codes, so each node can be read on its own without walking up to its
					// parents.
					Element ufDestElem = new Element("node");

					XMLUtils.setAttibuteValue(ufDestElem, "codUfOrig", entry.getKey().codigo);
					XMLUtils.setAttibuteValue(ufDestElem, "descricao", entry.getKey().descricao);

					XMLUtils.setAttibuteValue(ufDestElem, "codUfDest", entryRestricao.getKey().codigo);
					XMLUtils.setAttibuteValue(ufDestElem, "descricao", entryRestricao.getKey().descricao);

					// The parameter is read once per destination. When it is on, the entry is
					// swapped for a copy sorted with numeric codes. Without it, plain string order
					// applies, which puts "Abc-15" before "Abc-7".
					if (MGECoreParameter.getParameterAsBoolean("br.com.meldaria.ordena.cad.aliquota.icms")) {
						entryRestricao = ordenaMapAliquotaIcms(entryRestricao);
					}

					for (Map.Entry<DadosAliquota, List<DadosAliquota>> entryAliquota : entryRestricao.getValue()
							.entrySet()) {
						List<DadosAliquota> restricoes = entryAliquota.getValue();
						Element restricaoElem = new Element("node");

						XMLUtils.setAttibuteValue(restricaoElem, "codUfOrig", entry.getKey().codigo);
						XMLUtils.setAttibuteValue(restricaoElem, "codUfDest", entryRestricao.getKey().codigo);

						// The type and code come from the key's RestricaoAliquota, that is, from
						// the first row that produced this first-restriction label.
						XMLUtils.setAttibuteValue(restricaoElem, "tipRestricao",
								entryAliquota.getKey().aliquota.tipRestricao);
						XMLUtils.setAttibuteValue(restricaoElem, "codRestricao",
								entryAliquota.getKey().aliquota.codRestricao);

						XMLUtils.setAttibuteValue(restricaoElem, "descricao", entryAliquota.getKey().descricaoRestricao);
						XMLUtils.setAttibuteValue(restricaoElem, "ehRestricao", "S");

						// Adds one child per rate row grouped under this first restriction. Each
						// child carries both restriction pairs and the row's sequence.
						for (DadosAliquota aliquota : restricoes) {
							Element restricao2Elem = new Element("node");

							XMLUtils.setAttibuteValue(restricao2Elem, "codUfOrig", entry.getKey().codigo);
							XMLUtils.setAttibuteValue(restricao2Elem, "codUfDest", entryRestricao.getKey().codigo);

							XMLUtils.setAttibuteValue(restricao2Elem, "tipRestricao", aliquota.aliquota.tipRestricao);
							XMLUtils.setAttibuteValue(restricao2Elem, "codRestricao", aliquota.aliquota.codRestricao);

							XMLUtils.setAttibuteValue(restricao2Elem, "tipRestricao2", aliquota.aliquota.tipRestricao2);
							XMLUtils.setAttibuteValue(restricao2Elem, "codRestricao2", aliquota.aliquota.codRestricao2);

							// Appends IDALIQ in parentheses when it is present. For example, a
							// label of "Def-3" and IDALIQ 12 give "Def-3 (12)".
							String idAliquota = aliquota.aliquota.idAliquota != null
									? " (" + aliquota.aliquota.idAliquota + ")"
									: "";

							XMLUtils.setAttibuteValue(restricao2Elem, "descricao",
									getDescricaoRestricao(aliquota.aliquota, "TIPRESTRICAO2", mapRestricaoOptions,
											imprimirCodPrimeiraRestricao) + idAliquota);
							XMLUtils.setAttibuteValue(restricao2Elem, "ehRestricao2", "S");
							XMLUtils.setAttibuteValue(restricao2Elem, "sequencia", aliquota.aliquota.sequencia);

							restricaoElem.addContent(restricao2Elem);
						}

						ufDestElem.addContent(restricaoElem);
					}

					ufOrigElem.addContent(ufDestElem);
				}

				aliquotasICMSElem.addContent(ufOrigElem);
			}

			ctx.getBodyElement().addContent(aliquotasICMSElem);

		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			// Releases the session and the JDBC wrapper even when building the tree fails.
			JapeSession.close(hnd);
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Ordena as restrições de uma UF de destino pela descrição e pelo código da
	 * restrição.
	 * 
	 * @param entryRestricao UF de destino com suas restrições
	 * @return a entrada com as restrições ordenadas
	 */
	private Map.Entry<UnidadeFederativa, Map<DadosAliquota, List<DadosAliquota>>> ordenaMapAliquotaIcms(
			Map.Entry<UnidadeFederativa, Map<DadosAliquota, List<DadosAliquota>>> entryRestricao) {
		// Sorts one destination's first-restriction keys by label text, then by numeric code. It
		// returns the result as a single-entry map's entry, so the caller can keep using the
		// Map.Entry shape. Each key's list of second restrictions is also sorted, by
		// ordenarDadosAliquota.
		Map<UnidadeFederativa, Map<DadosAliquota, List<DadosAliquota>>> mapRetorno = new TreeMap<UnidadeFederativa, Map<DadosAliquota, List<DadosAliquota>>>();
		// Maps the label text before "-" to the sorted list of codes after it. For example, labels
		// "Abc-15" and "Abc-7" give "Abc" mapped to [7, 15].
		SortedMap<String, List<Long>> mapDescRestOrdenado = new TreeMap<String, List<Long>>();
		// A LinkedHashMap, so the keys keep the sorted order in which they are put, where a
		// TreeMap would re-sort them by string.
		Map<DadosAliquota, List<DadosAliquota>> mapOrdenado = new LinkedHashMap<DadosAliquota, List<DadosAliquota>>();
		List<DadosAliquota> result = new ArrayList<DadosAliquota>();

		// Preenche o mapDescRestOrdenado
		for (Map.Entry<DadosAliquota, List<DadosAliquota>> entryAliquota : entryRestricao.getValue().entrySet()) {
			// Collects the label prefix and code of every first-restriction key of this
			// destination.
			ordenaMapDescRest(entryAliquota.getKey(), mapDescRestOrdenado);
		}

		// entra na lista com as descrições e a ordena
		for (String chave : ordDescRestricao(mapDescRestOrdenado)) {

			// utiliza lista ordenada para definir ordem correta
			for (DadosAliquota da : entryRestricao.getValue().keySet()) {

				// verifica se a descrição bate com a ordenação
				if (chave.equals(da.descricaoRestricao)) {
					// Takes the key whose label equals the rebuilt string. The break is there
					// because the source TreeMap holds at most one key per label.
					DadosAliquota daChave = da;
					mapOrdenado.put(da, ordenarDadosAliquota(entryRestricao.getValue().get(daChave)));
					break;
				}

			}
		}

		// forma um mapeamento com a estrutura antiga
		mapRetorno.put(entryRestricao.getKey(), mapOrdenado);

		// retorna a primeira (e única) entrada do mapeamento
		for (Iterator iterator = mapRetorno.entrySet().iterator(); iterator.hasNext();) {
			// mapRetorno holds exactly the one entry put just above, so the first entry returned
			// is the sorted one.
			Map.Entry<UnidadeFederativa, Map<DadosAliquota, List<DadosAliquota>>> entry = (Map.Entry<UnidadeFederativa, Map<DadosAliquota, List<DadosAliquota>>>) iterator
					.next();
			return entry;
		}
		return entryRestricao;
	}

	/**
	 * Sorts second-restriction entries the same way as their parent keys. Entries that share a
	 * label keep their relative order from the list.
	 */
	private List<DadosAliquota> ordenarDadosAliquota(List<DadosAliquota> listDadosAliquota) {
		// A LinkedHashSet drops repeats while keeping order. If two entries both read "Abc-15",
		// the rebuilt list holds "Abc-15" twice, so the inner loop adds both entries twice; the
		// set keeps one copy of each object, because DadosAliquota uses identity equality.
		Set<DadosAliquota> retorno = new LinkedHashSet<DadosAliquota>();
		SortedMap<String, List<Long>> mapDescRestOrdenado = new TreeMap<String, List<Long>>();

		// Preenche o mapDescRestOrdenado
		for (DadosAliquota dadosAliquota : listDadosAliquota) {
			ordenaMapDescRest(dadosAliquota, mapDescRestOrdenado);
		}

		// entra na lista com as descrições e a ordena
		for (String descCodRestricao : ordDescRestricao(mapDescRestOrdenado)) {

			// utiliza lista ordenada para definir ordem correta
			for (DadosAliquota dadosAliquota : listDadosAliquota) {
				// verifica se a descrição bate com a ordenação
				if (descCodRestricao.equals(dadosAliquota.descricaoRestricao)) {
					retorno.add(dadosAliquota);
				}

			}
		}

		// Copies the set into a list so the result fits the map value type used in
		// buildTreeAliquotas.
		return new ArrayList<DadosAliquota>(retorno);
	}

	private void ordenaMapDescRest(DadosAliquota dadosAliquota, SortedMap<String, List<Long>> mapDescRestOrdenado) {

		// Splits a label such as "Abc-15" into ["Abc", "15"]. A label with no "-", such as "Abc",
		// gives ["Abc"] and only creates an empty code list.
		String[] descCodRestricao = dadosAliquota.descricaoRestricao.split("-");

		List<Long> item = mapDescRestOrdenado.get(descCodRestricao[0]);

		if (item == null) {
			item = new ArrayList<Long>();
			mapDescRestOrdenado.put(descCodRestricao[0], item);
		}

		if (descCodRestricao.length > 1) {
			// The part after "-" is parsed as a long. This is what lets codes sort numerically, so
			// 7 comes before 15.
			item.add(Long.parseLong(descCodRestricao[1]));
		}
		// Sorts the list on every call, so it is already in order when ordDescRestricao reads it.
		Collections.sort(item); // ordena lista de códigos
	}

	/**
	 * Rebuilds the full labels in sorted order: the prefixes in TreeMap order, and each prefix's
	 * codes ascending. For example, "Abc" with [7, 15] and "Xyz" with [] give ["Abc-7", "Abc-15",
	 * "Xyz"].
	 */
	private List<String> ordDescRestricao(SortedMap<String, List<Long>> mapDescRestOrdenado) {
		List<String> descricaoRestricaoOrdenadas = new ArrayList<String>();

		for (String key : mapDescRestOrdenado.keySet()) {
			StringBuilder chave = new StringBuilder();
			StringBuilder chaveAux = new StringBuilder();
			
			chave.append(key);

			// A prefix with codes yields one "prefix-code" string per code. A prefix with no codes
			// yields the bare prefix.
			if (!mapDescRestOrdenado.get(key).isEmpty()) {
				
				for (Long valor : mapDescRestOrdenado.get(key)) {
					chaveAux.append(chave.toString());
					chaveAux.append("-").append(valor);
					descricaoRestricaoOrdenadas.add(chaveAux.toString());
					chaveAux = new StringBuilder();
				}

			} else {
				descricaoRestricaoOrdenadas.add(chave.toString());
			}
		}

		return descricaoRestricaoOrdenadas;
	}

	/**
	 * Este método retorna os itens da combo pesquisada no campo Restrição da janela
	 * Alíquota ICMS.
	 * 
	 * @throws MGEModelException
	 */
	public void resolveCombosRestricao(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		try {
			hnd = JapeSession.open();

			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();

			Element dadosComboElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "param");

			// "tipo" is required and selects the group column and tables to list. restricaoData is
			// optional and holds the value the screen is currently searching for.
			String tipo = XMLUtils.getRequiredAttributeAsString(dadosComboElem, "tipo");
			String restricaoData = XMLUtils.getAttributeAsString(dadosComboElem, "restricaoData");

			NativeSql nativeSql = new NativeSql(jdbc);

			// Each type lists distinct group values from its own tables. UNION also removes
			// repeats across those tables, so each group value appears once.
			if (tipo.equals("J")) {
				nativeSql.appendSql("SELECT DISTINCT GRUPOICMS ");
				nativeSql.appendSql("	FROM TGFGRU ");
				nativeSql.appendSql("UNION ");
				nativeSql.appendSql("SELECT DISTINCT GRUPOICMS ");
				nativeSql.appendSql("	FROM TGFPEM ");
				// With per-company taxes enabled, groups from TGFGEM are also offered for type
				// "J".
				if (MGECoreParameter.getParameterAsBoolean("com.impostos.por.empresa")) {
					nativeSql.appendSql("UNION ");
					nativeSql.appendSql("SELECT DISTINCT GRUPOICMS ");
					nativeSql.appendSql("	FROM TGFGEM ");
				}
			} else if (tipo.equals("E")) {
				nativeSql.appendSql("SELECT DISTINCT GRUPOICMS FROM TGFPAEM");
			} else if (tipo.equals("I")) {
				nativeSql.appendSql("SELECT DISTINCT GRUPOICMS ");
				nativeSql.appendSql("	FROM TGFPRO ");
				nativeSql.appendSql("UNION ");
				nativeSql.appendSql("SELECT DISTINCT GRUPOICMS ");
				nativeSql.appendSql("	FROM TGFPEM ");
			} else if (tipo.equals("K")) {
				nativeSql.appendSql("SELECT DISTINCT GRUPOICMS2 ");
				nativeSql.appendSql("	FROM TGFPRO ");
				nativeSql.appendSql("UNION ");
				nativeSql.appendSql("SELECT DISTINCT GRUPOICMS2 ");
				nativeSql.appendSql("	FROM TGFPEM ");
			} else {
				throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00106",
						new Exception("Erro interno: tipo de restrição " + tipo + " não suportado"));
			}

			ResultSet rset = nativeSql.executeQuery();

			Element rowsComboElem = new Element("rowsCombo");

			boolean restricaoEncontrada = false;

			while (rset.next()) {
				String grupoIcms = null;

				if (("J-E-I".indexOf(tipo) > -1) && (rset.getString("GRUPOICMS") != null)) {
					grupoIcms = rset.getString("GRUPOICMS");
				} else if ("K".equals(tipo) && (rset.getString("GRUPOICMS2") != null)) {
					grupoIcms = rset.getString("GRUPOICMS2");
				}

				if (grupoIcms != null) {
					// Records whether the searched value came back from the query, so that the
					// step below does not add it a second time.
					if (StringUtils.isNotEmpty(restricaoData) && restricaoData.equals(grupoIcms)) {
						restricaoEncontrada = true;
					}
					addRowComboGrupoIcms(rowsComboElem, grupoIcms);
				}
			}

			// Se a restrição pesquisada não foi retornada pela consulta, acrescentá-la
			// à combo. Caso contrário ela não seria encontrada se fosse pesquisada por
			// meio da combo de restrição.
			if (!restricaoEncontrada && (StringUtils.isNotEmpty(restricaoData))) {
				addRowComboGrupoIcms(rowsComboElem, restricaoData);
			}

			ctx.getBodyElement().addContent(rowsComboElem);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Este método adiciona uma restrição à combo de restrição.
	 * 
	 * @param rowsComboElem XMLElement
	 * @param grupoIcms     String
	 */

	private void addRowComboGrupoIcms(Element rowsComboElem, String grupoIcms) {
		// Builds a "rowCombo" element with the raw value in the grupoIcms attribute and "Grupo
		// ICMS <value>" as its text. For example, "10" becomes the text "Grupo ICMS 10".
		String label = "Grupo ICMS " + grupoIcms;
		Element rowComboElem = new Element("rowCombo");
		rowComboElem.setAttribute("grupoIcms", grupoIcms);
		rowComboElem.addContent(label);
		rowsComboElem.addContent(rowComboElem);
	}

	/**
	 * Este método retorna os valores dos itens da combo de restrição.
	 * 
	 * @param ctx ServiceContext
	 * @throws MGEModelException
	 */

	public void buscaOpcoesRestricao(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		ResultSet rs = null;

		try {
			hnd = JapeSession.open();

			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			sql = new NativeSql(jdbc);
			// Reads the TIPRESTRICAO options of TGFICM straight from the data dictionary tables
			// TDDOPC and TDDCAM. Each option becomes an "opcao" element carrying nome and valor.
			sql.appendSql("SELECT OPC.OPCAO, OPC.VALOR FROM TDDOPC OPC ");
			sql.appendSql("INNER JOIN TDDCAM CAM ON CAM.NUCAMPO = OPC.NUCAMPO ");
			sql.appendSql("WHERE CAM.NOMETAB = 'TGFICM' AND CAM.NOMECAMPO = 'TIPRESTRICAO' ");

			Element opcoes = new Element("opcoes");
			rs = sql.executeQuery();

			while (rs.next()) {
				Element opcao = new Element("opcao");

				XMLUtils.setAttibuteValue(opcao, "nome", rs.getString("OPCAO"));
				XMLUtils.setAttibuteValue(opcao, "valor", rs.getString("VALOR"));

				opcoes.addContent(opcao);
			}

			ctx.getBodyElement().addContent(opcoes);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			// Closes the result set, then the JDBC session, then the statement resources, and the
			// Jape session last.
			JdbcUtils.closeResultSet(rs);
			JdbcWrapper.closeSession(jdbc);
			NativeSql.releaseResources(sql);
			JapeSession.close(hnd);
		}
	}

	/**
	 * The bean holds no resources apart from the session context, so the container lifecycle
	 * callbacks have nothing to do.
	 */
	public void ejbActivate() throws EJBException, RemoteException {
	}

	public void ejbPassivate() throws EJBException, RemoteException {
	}

	public void ejbRemove() throws EJBException, RemoteException {
	}

	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
		this.sessionContext = ctx;
	}

	/**
	 * Chama rollback do contexto EJB antes de lançar a exceção.
	 * 
	 * @param e A exceção a ser lançada
	 * @throws MGEModelException
	 */
	protected void throwMGEModelExceptionRollingBack(Exception e) throws MGEModelException {
		// Marks the container transaction rollback-only before rethrowing, so entity changes
		// already made in the failing call are not committed. This relies on setSessionContext
		// having been called first.
		this.sessionContext.setRollbackOnly();
		MGEModelException.throwMe(e);
	}

	/**
	 * Setar ordem de prioridade dos icms's
	 * 
	 * @param ctx
	 * @throws MGEModelException
	 */
	public void registrarPrioridades(ServiceContext ctx) throws MGEModelException {

		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbcWrapper = null;

		try {
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

			hnd = JapeSession.open();

			jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
			jdbcWrapper.openSession();

			// Every child of "restricoes" must carry the TIPRESTRICAO1 and TIPRESTRICAO2
			// attributes; together they name one priority pair.
			Element restricoes = XMLUtils.getRequiredChild(ctx.getRequestBody(), "restricoes");
			Collection<Element> restricoesElem = restricoes.getChildren();

			// Deletes the stored rows for every requested pair before anything is inserted. This
			// way, a pair listed twice cannot have its new row deleted by a later iteration.
			for (Element restricao : restricoesElem) {
				dwfEntityFacade.removeByCriteria(new FinderWrapper("PrioridadeRestricaoIcms",
						"this.TIPRESTRICAO1 = ? AND this.TIPRESTRICAO2 = ?",
						new Object[] { restricao.getAttributeValue("TIPRESTRICAO1").toString(),
								restricao.getAttributeValue("TIPRESTRICAO2").toString() }));
			}

			// Inserts one PrioridadeRestricaoIcms row per child, in request order. An error rolls
			// back both the deletes and the inserts, through throwMGEModelExceptionRollingBack.
			for (Element restricao : restricoesElem) {
				DynamicVO restricoesVO = (DynamicVO) EntityFacadeFactory.getDWFFacade()
						.getDefaultValueObjectInstance("PrioridadeRestricaoIcms");

				restricoesVO.setProperty("TIPRESTRICAO1", restricao.getAttributeValue("TIPRESTRICAO1").toString());
				restricoesVO.setProperty("TIPRESTRICAO2", restricao.getAttributeValue("TIPRESTRICAO2").toString());

				EntityFacadeFactory.getDWFFacade().createEntity("PrioridadeRestricaoIcms", (EntityVO) restricoesVO);
			}
		} catch (Exception e) {
			throwMGEModelExceptionRollingBack(e);
		} finally {
			JapeSession.close(hnd);
			if (jdbcWrapper != null) {
				jdbcWrapper.closeSession();
			}
		}
	}

	@SuppressWarnings("unused")
	private class Aliquota implements Comparable<Aliquota> {

		DynamicVO aliquotaVO;
		String descricaoRestricao;

		@Override
		public int compareTo(Aliquota o) {
			return this.descricaoRestricao.compareTo(o.descricaoRestricao);
		}

	}

	/**
	 * Pairs a rate row with one of its restriction labels. Ordering uses only the label, so two
	 * instances with equal labels count as the same key in a TreeMap, while equality stays by
	 * identity.
	 */
	private class DadosAliquota implements Comparable<DadosAliquota> {
		RestricaoAliquota aliquota;
		String descricaoRestricao;

		@Override
		public int compareTo(DadosAliquota o) {
			return this.descricaoRestricao.compareTo(o.descricaoRestricao);
		}

	}

	/**
	 * Holds a TGFICM row's two restriction type and code pairs plus its IDALIQ and SEQUENCIA. It
	 * is shared by both DadosAliquota built from the same row.
	 */
	@SuppressWarnings("unused")
	private class RestricaoAliquota {
		String tipRestricao;
		BigDecimal codRestricao;
		String tipRestricao2;
		BigDecimal codRestricao2;
		BigDecimal idAliquota;
		BigDecimal sequencia;

		public RestricaoAliquota(String tipRestricao, BigDecimal codRestricao, String tipRestricao2,
				BigDecimal codRestricao2) {
			super();
			this.tipRestricao = tipRestricao;
			this.codRestricao = codRestricao;
			this.tipRestricao2 = tipRestricao2;
			this.codRestricao2 = codRestricao2;
		}

		public RestricaoAliquota(String tipRestricao, BigDecimal codRestricao, String tipRestricao2,
				BigDecimal codRestricao2, BigDecimal idAliquota, BigDecimal sequencia) {
			super();
			this.tipRestricao = tipRestricao;
			this.codRestricao = codRestricao;
			this.tipRestricao2 = tipRestricao2;
			this.codRestricao2 = codRestricao2;
			this.idAliquota = idAliquota;
			this.sequencia = sequencia;
		}

	}

	/**
	 * A UF key for the tree. The origin and destination of a row are separate instances even when
	 * they hold the same code.
	 */
	private class UnidadeFederativa implements Comparable<UnidadeFederativa> {

		BigDecimal codigo;
		String descricao;
		String descricaoShow;

		@Override
		public int compareTo(UnidadeFederativa o) {
			// Orders by the "UF - name" text and falls back to the code only on a tie. For
			// example, two states with the same text are ordered by code.
			int result = this.descricao.compareTo(o.descricao);
			if (result == 0) {
				result = this.codigo.compareTo(o.codigo);
			}

			return result;
		}

		/**
		 * equals and hashCode use only the code, while compareTo orders by text first. The
		 * TreeMaps in buildTreeAliquotas rely on compareTo alone.
		 */
		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			UnidadeFederativa other = (UnidadeFederativa) obj;
			if (codigo == null) {
				if (other.codigo != null)
					return false;
			} else if (!codigo.equals(other.codigo))
				return false;
			return true;
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((codigo == null) ? 0 : codigo.hashCode());
			return result;
		}

	}

	public void copiarIcms(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;

		try {
			hnd = JapeSession.open();

			Element dadosComboElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "param");

			// The first five attributes filter the source rows. The "Dest" UFs and the rate values
			// are written into every copy.
			BigDecimal ufOrigem = XMLUtils.getAttributeAsBigDecimal(dadosComboElem, "ufOrigem");
			BigDecimal ufDestino = XMLUtils.getAttributeAsBigDecimal(dadosComboElem, "ufDestino");
			String excessaoTipo1 = XMLUtils.getAttributeAsString(dadosComboElem, "excessaoTipo1");
			String excessaoTipo2 = XMLUtils.getAttributeAsString(dadosComboElem, "excessaoTipo2");
			BigDecimal redBase = XMLUtils.getAttributeAsBigDecimal(dadosComboElem, "redBase");
			BigDecimal ufOrigemDest = XMLUtils.getAttributeAsBigDecimal(dadosComboElem, "ufOrigemDest");
			BigDecimal ufDestinoDest = XMLUtils.getAttributeAsBigDecimal(dadosComboElem, "ufDestinoDest");
			BigDecimal aliquota = XMLUtils.getAttributeAsBigDecimal(dadosComboElem, "aliquota");
			BigDecimal redBaseDest = XMLUtils.getAttributeAsBigDecimal(dadosComboElem, "redBaseDest");
			BigDecimal redBaseFrete = XMLUtils.getAttributeAsBigDecimal(dadosComboElem, "redBaseFrete");
			BigDecimal aliquotaFrete = XMLUtils.getAttributeAsBigDecimal(dadosComboElem, "aliquotaFrete");
			BigDecimal margemLucro = XMLUtils.getAttributeAsBigDecimal(dadosComboElem, "margemLucro");
			BigDecimal tributacao = XMLUtils.getAttributeAsBigDecimal(dadosComboElem, "tributacao");

			StringBuffer where = new StringBuffer();
			Collection param = new ArrayList();

			// Joins only the filters that were sent, with AND. For example, ufOrigem 35 plus
			// excessaoTipo1 gives "this.UFORIG = ? AND this.TIPRESTRICAO = ? " with parameters
			// [35, excessaoTipo1], so the ? placeholders and the param list stay in step.
			if (!BigDecimalUtil.isEmpty(ufOrigem)) {
				where.append("this.UFORIG = ? ");
				param.add(ufOrigem);
			}

			if (!BigDecimalUtil.isEmpty(ufDestino)) {
				if (where.length() == 0) {
					where.append("this.UFDEST = ? ");
				} else {
					where.append("AND this.UFDEST = ? ");
				}
				param.add(ufDestino);
			}

			if (!StringUtils.empty(excessaoTipo1)) {
				if (where.length() == 0) {
					where.append("this.TIPRESTRICAO = ? ");
				} else {
					where.append("AND this.TIPRESTRICAO = ? ");
				}
				param.add(excessaoTipo1);
			}

			if (!StringUtils.empty(excessaoTipo2)) {
				if (where.length() == 0) {
					where.append("this.TIPRESTRICAO2 = ? ");
				} else {
					where.append("AND this.TIPRESTRICAO2 = ? ");
				}
				param.add(excessaoTipo2);
			}

			if (!BigDecimalUtil.isEmpty(redBase)) {
				if (where.length() == 0) {
					where.append("this.REDBASE = ? ");
				} else {
					where.append("AND this.REDBASE = ? ");
				}
				param.add(redBase);
			}

			// Refuses to copy when no filter was sent (error COM_E00107), so the request cannot
			// select the whole table.
			if (where.length() == 0) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00107", new Exception("Nenhum filtro para cópia!"));
			}

			FinderWrapper finder = new FinderWrapper("AliquotaICMS", where.toString(), param.toArray());
			finder.setMaxResults(-1);

			EntityFacade facade = EntityFacadeFactory.getDWFFacade();

			Collection<DynamicVO> aliquotasOrigem = facade.findByDynamicFinderAsVO(finder);

			// Fails with COM_E00108 when the filters match nothing, rather than finishing without
			// copying anything.
			if (aliquotasOrigem.isEmpty()) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00108",
						new Exception("Nenhuma linha atendeu ao(s) filtro(s) informado(s)."));
			}

			DynamicVO aliquotaOrigemVO = null;
			DynamicVO aliquotaDestinoVO = null;
			Iterator ite = aliquotasOrigem.iterator();

			while (ite.hasNext()) {
				aliquotaOrigemVO = (DynamicVO) ite.next();

				// Each copy starts from a clone of its source row. Fields not set below, such as
				// the restriction types and codes and the sequence, are carried over unchanged.
				aliquotaDestinoVO = (DynamicVO) aliquotaOrigemVO.buildClone();
				aliquotaDestinoVO.setProperty("UFORIG", ufOrigemDest);
				aliquotaDestinoVO.setProperty("UFDEST", ufDestinoDest);
				// Clears the primary key, so createEntity inserts a new row instead of addressing
				// the source row.
				aliquotaDestinoVO.setPrimaryKey(null);
				aliquotaDestinoVO.setProperty("ALIQUOTA", aliquota);
				aliquotaDestinoVO.setProperty("REDBASE", redBaseDest);
				aliquotaDestinoVO.setProperty("REDBASEFRETE", redBaseFrete);
				aliquotaDestinoVO.setProperty("ALIQFRETE", aliquotaFrete);
				aliquotaDestinoVO.setProperty("MARGLUCRO", margemLucro);
				aliquotaDestinoVO.setProperty("CODTRIB", tributacao);

				// For restriction type "S", the code is set to -1 whatever the source held.
				// getDescricaoRestricao likewise ignores the code for type "S".
				if ("S".equals(aliquotaDestinoVO.asString("TIPRESTRICAO"))
						&& aliquotaDestinoVO.asInt("CODRESTRICAO") != -1) {
					aliquotaDestinoVO.setProperty("CODRESTRICAO", new BigDecimal(-1));
				}

				if ("S".equals(aliquotaDestinoVO.asString("TIPRESTRICAO2"))
						&& aliquotaDestinoVO.asInt("CODRESTRICAO2") != -1) {
					aliquotaDestinoVO.setProperty("CODRESTRICAO2", new BigDecimal(-1));
				}

				facade.createEntity("AliquotaICMS", (EntityVO) aliquotaDestinoVO);
			}
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	public void reverterUltimaExecucao(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;

		try {
			hnd = JapeSession.open();

			Element criterioElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "criterio");
			// The request must carry criterio/VALORESANT. Each child of it describes one rate row
			// and holds that row's earlier field values.
			Element valoresAntElem = XMLUtils.getRequiredChild(criterioElem, "VALORESANT");

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			EntityDAO dao = dwfEntityFacade.getDAOInstance("AliquotaICMS");

			// Field descriptors by column name let each restored value be skipped, or converted to
			// its column type, before it is set.
			Map<String, EntityPropertyDescriptor> fieldsByName = dao.getSQLProvider().getAllFieldsByName();

			for (Element aliquota : (List<Element>) valoresAntElem.getChildren()) {
				// A row element with no child fields has nothing to restore and is skipped.
				if (aliquota.getChildren().size() > 0) {
					BigDecimal ufOrig = XMLUtils.getAttributeAsBigDecimal(aliquota, "UFORIG");
					BigDecimal ufDest = XMLUtils.getAttributeAsBigDecimal(aliquota, "UFDEST");
					String tipRestricao = XMLUtils.getAttributeAsString(aliquota, "TIPRESTRICAO");
					BigDecimal codRestricao = XMLUtils.getAttributeAsBigDecimal(aliquota, "CODRESTRICAO");
					String tipRestricaoDois = XMLUtils.getAttributeAsString(aliquota, "TIPRESTRICAO2");
					BigDecimal codRestricaoDois = XMLUtils.getAttributeAsBigDecimal(aliquota, "CODRESTRICAO2");

					// SEQUENCIA defaults to 1 when the attribute is missing. It completes the
					// seven-part primary key used in the lookup below.
					BigDecimal sequencia = XMLUtils.getAttributeAsBigDecimal(aliquota, "SEQUENCIA") == null
							? BigDecimal.ONE
							: XMLUtils.getAttributeAsBigDecimal(aliquota, "SEQUENCIA");

					PersistentLocalEntity persistentEntityAliquota = dwfEntityFacade.findEntityByPrimaryKey("AliquotaICMS",
							new Object[] { ufOrig, ufDest, tipRestricao, codRestricao, tipRestricaoDois, codRestricaoDois,
									sequencia });
					DynamicVO aliquotaIcmsVO = (DynamicVO) persistentEntityAliquota.getValueObject();

					// Each child element is named after a field, and its text is the value to
					// restore. Names that are not fields of AliquotaICMS are ignored.
					for (Element linha : (List<Element>) aliquota.getChildren()) {
						String nomeCampo = linha.getName();
						String valorAnterior = XMLUtils.getContentAsString(linha);
						EntityPropertyDescriptor propertyDescriptor = fieldsByName.get(nomeCampo);
						if (propertyDescriptor != null) {
							// An empty value becomes null when the column allows null, and stays
							// an empty string otherwise.
							if (valorAnterior.isEmpty()) {
								if (propertyDescriptor.getColumnMetadata().isNullable()) {
									aliquotaIcmsVO.setProperty(nomeCampo, null);
								} else {
									aliquotaIcmsVO.setProperty(nomeCampo, valorAnterior);
								}
							} else if ((2 == propertyDescriptor.getField().getType())) {
								aliquotaIcmsVO.setProperty(nomeCampo, BigDecimalUtil.valueOf(valorAnterior));
							} else if ((0 == propertyDescriptor.getField().getType())) {
								aliquotaIcmsVO.setProperty(nomeCampo, Timestamp.valueOf(valorAnterior));
							} else {
								aliquotaIcmsVO.setProperty(nomeCampo, valorAnterior);
							}
						}
					}
					// Writes all the restored fields back to the entity in one call, after the
					// loop.
					persistentEntityAliquota.setValueObject((EntityVO) aliquotaIcmsVO);
				}
			}

		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}

	}

	public void validarFiltroAliquotaICMS(ServiceContext ctx) throws MGEModelException {

		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		try {
			hnd = JapeSession.open();

			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();
			
			// Reads the "params" child. Missing UF codes become zero, and the filter text is
			// upper-cased before it is placed into the query.
			Element params = ctx.getRequestBody().getChild("params");

			String filtro = StringUtils.getNullAsEmpty(XMLUtils.getContentChildAsString(params, "FILTRO")).toUpperCase();
			BigDecimal codUFOrigem = BigDecimalUtil.getValueOrZero(XMLUtils.getContentChildAsBigDecimal(params, "UFORIGEM"));
			BigDecimal codUFDestino = BigDecimalUtil.getValueOrZero(XMLUtils.getContentChildAsBigDecimal(params, "UFDESTINO"));

			BigDecimal idAliquota = BigDecimal.ZERO;

			ResultSet rsetAliquotaICMS = null;
			try {
				NativeSql sqlAliquotaICMS = new NativeSql(jdbc);
				
				sqlAliquotaICMS.loadSql(LoaderQueryImpostos.class, "queAliq.sql");
				sqlAliquotaICMS.setNamedParameter("CODUFORIG", codUFOrigem);
				sqlAliquotaICMS.setNamedParameter("CODUFDEST", codUFDestino);

				StringUtils.replaceString("/*FILTRO_ALIQUOTA_ICMS*/", filtro, sqlAliquotaICMS.getSqlBuf(), true);

				processaParametro(params, sqlAliquotaICMS, filtro, "CODPROD");
				processaParametro(params, sqlAliquotaICMS, filtro, "CODGRUPOPROD");
				processaParametro(params, sqlAliquotaICMS, filtro, "CODTIPPARC");
				processaParametro(params, sqlAliquotaICMS, filtro, "CODTIPOPER");
				processaParametro(params, sqlAliquotaICMS, filtro, "CIDORIGEM");
				processaParametro(params, sqlAliquotaICMS, filtro, "CIDDESTINO");
				processaParametro(params, sqlAliquotaICMS, filtro, "CODEMP");
				processaParametro(params, sqlAliquotaICMS, filtro, "NUFOP");
				processaParametro(params, sqlAliquotaICMS, filtro, "GIPARC");
				processaParametro(params, sqlAliquotaICMS, filtro, "GIPROD");
				processaParametro(params, sqlAliquotaICMS, filtro, "GIPROD2");
				processaParametro(params, sqlAliquotaICMS, filtro, "GIGRUPOPROD");
				processaParametro(params, sqlAliquotaICMS, filtro, "TARENRO");
				processaParametro(params, sqlAliquotaICMS, filtro, "CODCFO");
				processaParametro(params, sqlAliquotaICMS, filtro, "NUNOTA");
				processaParametro(params, sqlAliquotaICMS, filtro, "CODLOCALORIG");

				rsetAliquotaICMS = sqlAliquotaICMS.executeQuery();

				// Only the first returned row counts: its IDALIQ becomes the answer. When no row
				// comes back, the request fails with COM_E00110.
				if(rsetAliquotaICMS.next()) {
					idAliquota = rsetAliquotaICMS.getBigDecimal("IDALIQ");
				}else {
					throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00110", new Exception("A query para obtenção da alíquota de ICMS foi executada corretamente, porém não encontrou nenhum registro para o filtro informado.", new Throwable("RegistroNaoEncontrado")));
				}
			} catch(Exception e) {
				// Every failure in the query block is rethrown as COM_E00109 with the "Motivo"
				// prefix. The exception is the no-row case, which is marked by the cause message
				// "RegistroNaoEncontrado" and keeps its own message.
				String message = "A query para obtenção da alíquota de ICMS não foi executada corretamente para o filtro informado.\nMotivo: " + e.getMessage();
				if(e.getCause() != null && e.getCause().getMessage().toString().equals("RegistroNaoEncontrado"))
					message = e.getMessage();
				throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00109", new Exception(message));
			} finally {
				JdbcUtils.closeResultSet(rsetAliquotaICMS);
			}

			// Answers with a single IDALIQ element holding the id of the first matching rate.
			XMLUtils.addContentElement(ctx.getBodyElement(), "IDALIQ", idAliquota);

		} catch(Exception e){
			MGEModelException.throwMe(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	private void processaParametro(Element params, NativeSql sqlAliquotaICMS, String filtro, String nomeParametro) throws Exception {
		// The flag element is "USA" plus the name, so CODPROD is governed by USACODPROD. TARENRO
		// has no prefix and is its own flag.
		boolean usaParametro = XMLUtils.getContentChildAsBoolean(params, ("TARENRO".equals(nomeParametro) ? "" : "USA") + nomeParametro);

		// A set flag binds the sent value, or an empty string if none was sent; TARENRO binds zero
		// instead. A cleared flag always binds an empty string.
		if(usaParametro) {
			if("TARENRO".equals(nomeParametro)) {
				sqlAliquotaICMS.setNamedParameter(nomeParametro, BigDecimal.ZERO);
			} else {
				BigDecimal codParametro = XMLUtils.getContentChildAsBigDecimal(params, nomeParametro);
				sqlAliquotaICMS.setNamedParameter(nomeParametro, (codParametro != null ? codParametro : ""));
			}
			
		} else {
			sqlAliquotaICMS.setNamedParameter(nomeParametro, "");
		}
	}

	/**
	 * Builds the tree label of a row's first or second restriction: the type's dictionary
	 * description, optionally followed by "-code". For example, description "Abc" with code 15
	 * gives "Abc-15" for TIPRESTRICAO2, and "Abc" for TIPRESTRICAO unless the print-code parameter
	 * is on.
	 */
	private String getDescricaoRestricao(RestricaoAliquota restAliquota, String campo,
			Map<String, String> mapRestricaoOptions, boolean imprimirCodPrimeiraRestricao) throws Exception {
		String tipo = "TIPRESTRICAO2".equals(campo) ? restAliquota.tipRestricao2 : restAliquota.tipRestricao;

		// A type with no dictionary option yields an empty description instead of null.
		StringBuffer descr = new StringBuffer(StringUtils.getNullAsEmpty(
				"TIPRESTRICAO2".equals(campo) ? mapRestricaoOptions.get(restAliquota.tipRestricao2)
						: mapRestricaoOptions.get(restAliquota.tipRestricao)));

		if (!"S".equals(tipo)) {
			BigDecimal cod = "TIPRESTRICAO2".equals(campo) ? restAliquota.codRestricao2 : restAliquota.codRestricao;

			// Codes that are null, zero or negative are never appended. So a code of -1 or 0
			// leaves just the description, for example "Abc".
			if (cod != null && cod.compareTo(BigDecimal.ZERO) > 0) {
				if (imprimirCodPrimeiraRestricao || "TIPRESTRICAO2".equals(campo)) {
					descr.append("-");
					descr.append(cod);
				}
			}
		}

		return descr.toString();
	}

}
