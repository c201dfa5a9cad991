/*
 * String constants shared by the branch-resupply helpers: the header fields copied onto a new note
 * header, and the codes for resupply type, freight, how the origin location is chosen, how stock
 * below the need is handled, and the keys of the custom filters.
 */
package br.com.meldaria.mgecomercial.model.facades.helpper.ressupfiliais;

import java.util.Arrays;
import java.util.Collection;

public class RessuprimentoFiliaisConst {
	/**
	 * When createVObySource builds a CabecalhoNota object, only the source properties named here
	 * are copied and every other property keeps its default value.
	 */
	public static final Collection<String> CAMPOS_CABECALHO_MODELO = Arrays.asList("CODVEND", "TipoOperacao", "CODTIPOPER",
			"DHTIPOPER", "CODTIPVENDA", "DHTIPVENDA", "CODNAT", "CODCENCUS", "CODMOEDA", "CIF_FOB", "CODPROJ",
			"CODPARCDEST", "SERIENOTA", "OBSERVACAO");

	public static final String TIPO_RESSUP_EST_MIN = "ESTOQUE_MIN";
	public static final String TIPO_RESSUP_EST_MAX = "ESTOQUE_MAX";
	public static final String SEM_FRETE = "S";
	public static final String LOCAL_ORIGEM_MAIOR_DISP = "MAIOR_DISP";
	public static final String LOCAL_ORIGEM_MENOR_DISP = "MENOR_DISP";
	public static final String LOCAL_ORIGEM_FIXO = "FIXO";
	public static final String EST_DISP_MENOR_NECESS_PRIORIDADE = "PRIORIDADE";
	public static final String EST_DISP_MENOR_NECESS_PROPORCIONAL = "PROPORCIONAL";
	public static final String EST_DISP_MENOR_NECESS_NAO_GERAR = "NAO_GERAR";
	public static final String FILTRO_PERS_PRODUTO = "filtroProduto";
	public static final String FILTRO_PERS_ESTOQUE_NECESSARIO = "filtroEstoqueNecessario";
	public static final String FILTRO_PERS_ESTOQUE_DISPONIVEL = "filtroEstoqueDisponivel";
}
