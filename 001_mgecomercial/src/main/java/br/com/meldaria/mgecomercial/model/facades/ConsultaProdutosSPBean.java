package br.com.meldaria.mgecomercial.model.facades;

import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.modelcore.util.CentralCertificacaoUtils;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.regex.Pattern;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

public class ConsultaProdutosSPBean implements SessionBean {

    private static final String PREFIX_CONF_CONSULTA_PRODUTOS = "ConsProdCfg";
    private static final String PREFIX_CONF_PAINEL_RESULTADO = "PanResultCfg";
    private static final String PREFIX_CONF_BUSCA_AVANCADA = "BuscaAvancCfg";
    private static final String PREFIX_CONF_BUSCA_AVANCADA_TOKEN = "BuscaAvancTokenCfg";
    /**
     * 64 digits with HALF_UP, for example 2/3 keeps 64 digits and ends in 7.
     */
    private static final MathContext mathCtx = new MathContext(64, RoundingMode.HALF_UP);
    private static final String PREFIX_CONF_ORDENACAO = "OrdenacaoCfg";
    private static final String PREFIX_CONF_ESTADO_CONSULTA = "EstadoConsProdCfg";
    private static final String PREFIX_CAMPO_ADICIONAL = "AD_";
    private static final BigDecimal NU_ESTRUTURA_CLASSIFICADORES = BigDecimalUtil.valueOf(4L);

    private static final Collection<String> CAMPOS_CARACTERISTICA_PROD_DEFAULT =
            Arrays.asList("COMPLDESC",
                    "GRUPODESCPROD",
                    "MARCA",
                    "UNIDADE",
                    "PESOBRUTO",
                    "PESOLIQ",
                    "AGRUPMIN",
                    "DESCMAX",
                    "REFFORN"
            );

    private static final Collection<String> OUTRAS_INFORMACOES_DEFAULT =
            Arrays.asList("COTACOES",
                    "EXTENSOES_GARANTIA",
                    "SERIE",
                    "CONSIGNACOES",
                    "DETALHES_ESTOQUE",
                    "VENDA_CASADA",
                    "CARACTERISTICAS",
                    "DETALHES_PRECO",
                    "ENTRADAS_PENDENTES",
                    "RESERVAS",
                    "PROD_ALTERNATIVOS",
                    "APLICACAO_PRODUTO",
                    "PRODUCAO_PROGRAMADA"
            );

    private static final Collection<String> OUTRAS_INFORMACOES_DEFAULT_STDHIDE =
            Arrays.asList(
                    "APLICACAO_PRODUTO"
            );

    private static final String COR_PADRAO_PROMOCAO = "16776960";
    private static final String COR_PADRAO_LIQUIDACAO = "16711680";

    private static final int QTDE_NENHUMA = 0;
    private static final int QTDE_ULTIMA_NEGOCIACAO = 1;
    private static final int QTDE_SOMATORIO = 2;
    private static final int QTDE_MEDIA = 3;
    private static final int QTDE_MAIOR = 4;
    private static final int QTDE_MENOR = 5;

    private static final String FILTRO_ULTIMA_NEGOCIACAO = "U";
    private static final String FILTRO_HISTORICO_CONSUMO = "H";

    private static final int PROXIMA_COMPRA_TODOS = 0;
    private static final int PROXIMA_COMPRA_VENCIDA = 1;
    private static final int PROXIMA_COMPRA_A_VENCER = 2;

    private static final String DTPREVENT_NOTA = "0";
    private static final String DTPREVENT_ITEM = "1";

    /**
     * SimpleDateFormat is not thread-safe, and this instance is shared by every bean instance.
     */
    private static SimpleDateFormat DDMMYY_HHMMSS = new SimpleDateFormat("ddMMyyHHmmss");

    private static Pattern patternOnlyNumbers = Pattern.compile("[0-9]+");

    private SessionContext sessionContext;

    /**
     * Static field, so its value is shared by all instances of the bean.
     */
    private static int precoDaVenda = 0;

    /**
     * Appends the Central rules for products and product groups to regraCentral, each as " AND (
     * ... )", and adds their bind parameters to regraParams. Alias qualifies CODPROD and
     * CODGRUPOPROD in the generated clauses. Callers must join regraCentral to a WHERE clause that
     * already has a condition, since each piece starts with AND.
     */
    private void getRegraCentral(StringBuffer regraCentral, Collection regraParams, String alias) throws Exception {
        // With no logged user in the session, nothing is appended and both buffers are left as
        // they were.
        BigDecimal codUsuarioLogado = (java.math.BigDecimal) JapeSessionContext.getProperty("usuario_logado");

        if (codUsuarioLogado != null) {
            String campoLinha = "CODPROD";
            String campoGrupoLinha = "CODGRUPOPROD";

            // Inclui regra da Central para os produtos
            CentralCertificacaoUtils.FiltroCentral filtro = CentralCertificacaoUtils.buildRegraCentral(codUsuarioLogado, "Produto", alias, campoLinha);

            // Empty and null where-clauses are treated alike, so a blank rule adds neither an AND
            // clause nor parameters.
            if (StringUtils.getEmptyAsNull(filtro.getWhere()) != null) {
                regraCentral.append(" AND ").append("( ").append(filtro.getWhere()).append(" )");
                // Parameters are appended in the same order as their clause, so the placeholders
                // in regraCentral stay aligned with regraParams.
                regraParams.addAll(filtro.getParametros());
            }

            // Inclui regra da Central para grupo de produtos
            filtro = CentralCertificacaoUtils.buildRegraCentral(codUsuarioLogado, "Grupo de Produto", alias, campoGrupoLinha);

            if (StringUtils.getEmptyAsNull(filtro.getWhere()) != null) {
                regraCentral.append(" AND ").append("( ").append(filtro.getWhere()).append(" )");
                regraParams.addAll(filtro.getParametros());
            }
        }
    }

}
