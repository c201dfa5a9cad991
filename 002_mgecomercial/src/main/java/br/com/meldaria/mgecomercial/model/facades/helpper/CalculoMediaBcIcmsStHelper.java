package br.com.meldaria.mgecomercial.model.facades.helpper;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.mgecomercial.model.facades.CalculoMediaBcIcmsSTBean;
import br.com.meldaria.mgecomercial.model.facades.ConfigTGFSTMVBean;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.util.BackgroundProcess;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.google.gson.Gson;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.SQLUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.sql.Timestamp;

/**
 * Computes and stores a per-company, per-product average value for the ICMS ST base. The value
 * comes from the three previous months, then the last sale, then the price table, then the cost
 * price. One instance keeps state across calls, so it is not meant to be shared between concurrent
 * runs.
 */
public class CalculoMediaBcIcmsStHelper {

    JdbcWrapper jdbc;
    private boolean empProdImposto;
    /**
     * Starts true and is only ever set to false, never back. After one failed run on this
     * instance, later successful runs no longer publish the success message.
     */
    private boolean registroProcessadoComSucesso = true;
    /**
     * Keeps 64 significant digits for the division, so the only meaningful rounding is the later
     * rounding to 2 decimals.
     */
    private static MathContext mathCtx = new MathContext(64, RoundingMode.HALF_UP);

    public CalculoMediaBcIcmsStHelper(JdbcWrapper jdbc) throws Exception{
        this.jdbc = jdbc;

        // parâmetro que indica se os impostos são tratados por empresa
        this.empProdImposto  = (Boolean) MGECoreParameter.getParameter("com.impostos.por.empresa");
    }

    /**
     * Runs the calculation for every company returned for the bean's NROUNICO. The same bean is
     * mutated per company, so company-level fields always reflect the row currently being
     * processed.
     */
    public void processarCalculoDaMedia(CalculoMediaBcIcmsSTBean calculoMediaBcIcmsSTBean)throws Exception{

        try{
            // Progress messages are only written for interactive runs (EhJob "N"). The success
            // message in the finally block is written for jobs too.
            if("N".equals(calculoMediaBcIcmsSTBean.getEhJob())) {
                BackgroundProcess.getInstance().getCurrent().info.setProgressMsg("Iniciando...");
            }

            //avalia se a empresa do loop esta configurada para a regra, se estiver roda regra para todas empresas configuradas
            NativeSql queEmpresaConfig = null;
            ResultSet rsEmpresaConfig = null;

            try
            {
                //Obtendo as empresas que utilizaram esse metodo de calc bc icms st para processar
                queEmpresaConfig = new NativeSql(jdbc, CalculoMediaBcIcmsStHelper.class, "queEmpresaConfig.sql");
                queEmpresaConfig.setNamedParameter("NROUNICO", calculoMediaBcIcmsSTBean.getNroUnico());
                rsEmpresaConfig = queEmpresaConfig.executeQuery();

                // Each company is first processed and then gets its history row. A failure in
                // either step aborts all remaining companies, because the exception propagates.
                while (rsEmpresaConfig.next())
                {
                    BackgroundProcess.getInstance().isCanceledProcess();

                    //Recuperando os valores das empresas que aderiram a regra para o obj bean
                    calculoMediaBcIcmsSTBean.setCodEmp(rsEmpresaConfig.getBigDecimal("CODEMP"));
                    calculoMediaBcIcmsSTBean.setLisProdExc(rsEmpresaConfig.getString("LISPRODEXC"));
                    // Null flags become "N" because they are later bound as query parameters and
                    // compared to fixed values.
                    calculoMediaBcIcmsSTBean.setSubstCompVend(rsEmpresaConfig.getString("SUBSTCOMPVEND") == null ? "N" : rsEmpresaConfig.getString("SUBSTCOMPVEND"));
                    calculoMediaBcIcmsSTBean.setSubstCompra(rsEmpresaConfig.getString("SUBSTCOMPRA") == null ? "N" : rsEmpresaConfig.getString("SUBSTCOMPRA"));
                    calculoMediaBcIcmsSTBean.setSubstVenda(rsEmpresaConfig.getString("SUBSTVENDA") == null ? "N" : rsEmpresaConfig.getString("SUBSTVENDA"));

                    //Processando a empresa que foi recuperada
                    processarEmpresa(calculoMediaBcIcmsSTBean);

                    //salvando registro de auditoria do calculo efetuado
                    gravarHistoricoDoProcessamento(calculoMediaBcIcmsSTBean);
                }

            }
            finally 
            {
                NativeSql.releaseResources(queEmpresaConfig);
                JdbcUtils.closeResultSet(rsEmpresaConfig);
            }//finally

        }
        catch(Exception e)
        {
            // Marks the run as failed so the finally block skips the success message, then
            // rethrows unchanged.
            registroProcessadoComSucesso=false;
            throw e;
        }
        finally
        {
            if(registroProcessadoComSucesso==true) 
            {
                String mensagem = "Produto(s) processados com sucesso!";
                BackgroundProcess.getInstance().getCurrent().info.setMsgResult(mensagem);
                BackgroundProcess.getInstance().getCurrent().info.setProgressMsg(mensagem);
            }
        }//finally
    }//processarCalculoDaMedia()


    /**
     * Deleting first and then inserting makes a rerun for the same company and reference replace
     * earlier results instead of duplicating them.
     */
    public void processarEmpresa(CalculoMediaBcIcmsSTBean calculoMediaBcIcmsSTBean)throws Exception{
        BackgroundProcess.getInstance().isCanceledProcess();

        // Excluindo os registros antigos caso existam
        removerProdutos(calculoMediaBcIcmsSTBean);

        // Processando os produtos recuperados na nota, e salvando a valor médio no banco no TGFSTMVPRO
        processarProdutoEmpresa(calculoMediaBcIcmsSTBean);
    }//processarEmpresa()


    /**
     * Deletes stored averages for the company and reference, narrowed to one product only when
     * CodProd is greater than zero. CodProd must not be null, because compareTo would throw.
     */
    public void removerProdutos(CalculoMediaBcIcmsSTBean calculoMediaBcIcmsSTBean)throws Exception{

        BackgroundProcess.getInstance().isCanceledProcess();

        if("N".equals(calculoMediaBcIcmsSTBean.getEhJob())) {
            BackgroundProcess.getInstance().getCurrent().info.setProgressMsg("Removendo produto(s)...");
        }

        NativeSql queDelTGFSTMVPRO = null;

        try
        {
            //delete dos produtos ja cadastrados no banco para que seja recalculado as médias
            queDelTGFSTMVPRO = new NativeSql(jdbc, CalculoMediaBcIcmsStHelper.class, "queDelTGFSTMVPRO.sql");
            queDelTGFSTMVPRO.setNamedParameter("CODEMP", calculoMediaBcIcmsSTBean.getCodEmp());
            queDelTGFSTMVPRO.setNamedParameter("REFERENCIA", calculoMediaBcIcmsSTBean.getDtRef());

            // With a product, the TRATAR_PRODUTO filter is enabled and bound. Without one, the
            // whole block is dropped, so every product of the company and reference is deleted.
            if (calculoMediaBcIcmsSTBean.getCodProd().compareTo(BigDecimal.ZERO) > 0) { 
                queDelTGFSTMVPRO.removeSQLComment("TRATAR_PRODUTO");
                queDelTGFSTMVPRO.setNamedParameter("CODPROD", calculoMediaBcIcmsSTBean.getCodProd());
            }
            else {
                queDelTGFSTMVPRO.removeSQLBlock("TRATAR_PRODUTO");	
            }

            queDelTGFSTMVPRO.executeUpdate();
        }
        finally 
        {
            NativeSql.releaseResources(queDelTGFSTMVPRO);
        }
    }//removerProdutos()


    /**
     * Walks every product selected for the company and tries four sources in order, stopping at
     * the first positive value. TIPOBUSCA records which source won: 1 three-month average, 2 last
     * sale, 3 price table 0, 4 cost price.
     */
    public void processarProdutoEmpresa(CalculoMediaBcIcmsSTBean calculoMediaBcIcmsSTBean)throws Exception{

        BackgroundProcess.getInstance().isCanceledProcess();

        if("N".equals(calculoMediaBcIcmsSTBean.getEhJob())) {
            BackgroundProcess.getInstance().getCurrent().info.setProgressMsg("Processando produto(s) por Empresa...");
        }

        NativeSql queProdutoEmpresa = null;
        ResultSet rsProdutoEmpresa = null;

        try
        {
            queProdutoEmpresa = new NativeSql(jdbc, CalculoMediaBcIcmsStHelper.class, "queProdutoEmpresa.sql");
            queProdutoEmpresa.setNamedParameter("CODEMP", calculoMediaBcIcmsSTBean.getCodEmp());
            // Passed as "S"/"N" because the SQL receives the per-company tax setting as a flag,
            // not a boolean.
            queProdutoEmpresa.setNamedParameter("EMPPRODIMPOST", empProdImposto ? "S" : "N");
            queProdutoEmpresa.setNamedParameter("SUBSTCOMPVEND", calculoMediaBcIcmsSTBean.getSubstCompVend());
            queProdutoEmpresa.setNamedParameter("SUBSTVENDA", calculoMediaBcIcmsSTBean.getSubstVenda());
            queProdutoEmpresa.setNamedParameter("SUBSTCOMPRA", calculoMediaBcIcmsSTBean.getSubstCompra());


            //Caso seja tratado por Produto
            if (calculoMediaBcIcmsSTBean.getCodProd().compareTo(BigDecimal.ZERO) > 0) { 
                // Unlike removerProdutos, nothing is done to the marker when no product is given.
                // The query's own default for that marker applies.
                queProdutoEmpresa.removeSQLComment("TRATAR_PRODUTO");
                queProdutoEmpresa.setNamedParameter("CODPROD", calculoMediaBcIcmsSTBean.getCodProd());
            }

            //Verificando Lista de Produtos a ser desconsiderada
            String lisProdExc = calculoMediaBcIcmsSTBean.getLisProdExc();

            // The exclusion list is turned into a NOT IN on PRO.CODPROD and placed at the
            // COLOCAR_LISPRODEXC marker. With an empty list the marker is left as is and no
            // product is excluded.
            if (StringUtils.isNotEmpty(lisProdExc)) {
                lisProdExc = SQLUtils.buildNOTINClauseByValues("PRO.CODPROD", lisProdExc);			
                queProdutoEmpresa.replaceSQLComment("COLOCAR_LISPRODEXC", "AND " + lisProdExc);			
            }


            rsProdutoEmpresa = queProdutoEmpresa.executeQuery();

            // Windows are whole calendar months before the reference month. For a reference in
            // month M, the first window is the first to the last day of M-1, then M-2, then M-3.
            // The current month is never included.
            while(rsProdutoEmpresa.next())
            {
                BackgroundProcess.getInstance().isCanceledProcess();

                if("N".equals(calculoMediaBcIcmsSTBean.getEhJob())) {
                    BackgroundProcess.getInstance().getCurrent().info.setProgressMsg("Processando produto(s)");
                }

                //essa variável é a data de referência passada por parâmetro.
                Timestamp dtRef = calculoMediaBcIcmsSTBean.getDtRef();
                //pegando o primeiro dia do mês atual baseado na data de referencia.
                dtRef = TimeUtils.getInicioPeriodo(dtRef, TimeUtils.TipoPeriodo.MES);
                //setando a data final do primeiro período, um dia antes do mês atual.
                Timestamp dtFim = TimeUtils.dataAddDay(dtRef, -1);
                //setando a data inicial baseado na data final.
                Timestamp dtIni = TimeUtils.getInicioPeriodo(dtFim, TimeUtils.TipoPeriodo.MES);

                calculoMediaBcIcmsSTBean.setCodProdEmProcessamento(rsProdutoEmpresa.getBigDecimal("CODPROD"));
                calculoMediaBcIcmsSTBean.setCodVol(rsProdutoEmpresa.getString("CODVOL"));
                // Sums restart at zero for each product, because processarProduto only adds to
                // them.
                calculoMediaBcIcmsSTBean.setSomaQtde(BigDecimal.ZERO);
                calculoMediaBcIcmsSTBean.setSomaValor(BigDecimal.ZERO);

                //VALOR USADO NO INSER DA MEDIA
                BigDecimal valorMedio = null;

                //realizando o tratamento da média por 3 meses.
                for (int i = 0; i < 3; i++) {
                    //definindo o período do mês avaliado.
                    calculoMediaBcIcmsSTBean.setDtInicial(dtIni);
                    // Each month adds its totals to the running sums. The average is therefore
                    // total value over total quantity across all three months, not an average of
                    // monthly averages.
                    calculoMediaBcIcmsSTBean.setDtFinal(dtFim);

                    //metodo responsavel por o somatorio da quantidades e dos valores.
                    processarProduto(calculoMediaBcIcmsSTBean);

                    //escolhendo mais um mês para trás para ser usado no somatório.
                    dtFim = TimeUtils.dataAddDay(dtIni, -1);
                    // After the third pass, dtIni and dtFim point at month M-4. The fallback
                    // searches below continue from that position.
                    dtIni = TimeUtils.getInicioPeriodo(dtFim, TimeUtils.TipoPeriodo.MES);
                }//For dos meses

                //validando o somatório para não ter divisão por zero.
                if (calculoMediaBcIcmsSTBean.getSomaQtde().compareTo(BigDecimal.ZERO) > 0) {
                    //calculando o valor da média do mês
                    valorMedio = BigDecimalUtil.getRounded(calculoMediaBcIcmsSTBean.getSomaValor().divide(calculoMediaBcIcmsSTBean.getSomaQtde(), mathCtx),2);

                    //Utilizando a média do periodo de 3 meses
                    if(valorMedio.compareTo(BigDecimal.ZERO) > 0) {
                        // Type 1 means the three-month average was used.
                        calculoMediaBcIcmsSTBean.setTipobusca(BigDecimal.ONE);
                        inserirTGFSTMVPRO(calculoMediaBcIcmsSTBean, valorMedio);

                        // apenas insere o registro de notas utilizadas se valorMedio foi gravado no TGFSTMVPRO
                        // resetar dataInicio e dataFim
                        dtFim = TimeUtils.dataAddDay(dtRef, -1);
                        // The windows are rewound to M-1 so the detail pass lists exactly the
                        // months that produced the average.
                        dtIni = TimeUtils.getInicioPeriodo(dtFim, TimeUtils.TipoPeriodo.MES);

                        //statements reutilizados entre os meses
                        NativeSql queDocsUtilizados = null;
                        NativeSql queInsertDocsUtilizados = null;
                        ResultSet rsetDocsUtilizados = null;

                        try
                        {
                            queDocsUtilizados = new NativeSql(jdbc, CalculoMediaBcIcmsStHelper.class, "queProcessarProduto.sql");
                            // Same SQL file as processarProduto but in the opposite mode. Dropping
                            // PRODUTO_AGRUPADO and enabling NOTAS_UTILIZADAS returns one row per
                            // note item instead of one aggregated row.
                            queDocsUtilizados.removeSQLBlock("PRODUTO_AGRUPADO");
                            queDocsUtilizados.removeSQLComment("NOTAS_UTILIZADAS");
                            // Statements are reused across the three months and across rows, so
                            // only parameters change between executions.
                            queDocsUtilizados.setReuseStatements(true);

                            queInsertDocsUtilizados = new NativeSql(jdbc, CalculoMediaBcIcmsStHelper.class, "queInsertDocsUtilizados.sql");
                            queInsertDocsUtilizados.setReuseStatements(true);
                            // Inserts are sent in groups of 500 rows.
                            queInsertDocsUtilizados.setBatchUpdateSize(500);

                            for (int i = 0; i < 3; i++) {
                                BackgroundProcess.getInstance().isCanceledProcess();

                                queDocsUtilizados.setNamedParameter("CODEMP", calculoMediaBcIcmsSTBean.getCodEmp());
                                queDocsUtilizados.setNamedParameter("CODPROD", calculoMediaBcIcmsSTBean.getCodProdEmProcessamento());
                                queDocsUtilizados.setNamedParameter("DTINI", dtIni);
                                queDocsUtilizados.setNamedParameter("DTFIM", dtFim);

                                //cursor para as notas utilizadas
                                rsetDocsUtilizados = queDocsUtilizados.executeQuery();
                                while (rsetDocsUtilizados.next())
                                {
                                    BackgroundProcess.getInstance().isCanceledProcess();
                                    inserirDocUtilizadosNaMediaBcSt(calculoMediaBcIcmsSTBean, rsetDocsUtilizados, queInsertDocsUtilizados);
                                }
                                //resetar dataInicio e dataFim
                                dtFim = TimeUtils.dataAddDay(dtIni, -1);
                                dtIni = TimeUtils.getInicioPeriodo(dtFim, TimeUtils.TipoPeriodo.MES);
                            }

                            // Sends the rows still pending below the batch size. Without it, the
                            // last partial batch would never reach the database.
                            queInsertDocsUtilizados.flushBatchTail();
                        }
                        finally 
                        {
                            NativeSql.releaseResources(queDocsUtilizados);
                            NativeSql.releaseResources(queInsertDocsUtilizados);

                            JdbcUtils.closeResultSet(rsetDocsUtilizados);
                        }

                    }//if da media do mes n ser zero

                }//if de controle dos meses
                else {
                    //definindo o medio como zero para poder entrar na busca por outros valores.
                    valorMedio = BigDecimal.ZERO;
                }


                //Na validação adquirimos a última venda do produto
                if(valorMedio.compareTo(BigDecimal.ZERO) == 0) {
                    // A pesquisa da última venda parte de somas zeradas.
                    calculoMediaBcIcmsSTBean.setSomaQtde(BigDecimal.ZERO);
                    calculoMediaBcIcmsSTBean.setSomaValor(BigDecimal.ZERO);
                    //recuando mais um mês para a pesquisa.
                    dtFim = TimeUtils.dataAddDay(dtIni, -1);
                    // This steps back one month from wherever dtIni currently stands before
                    // searching for the last sale.
                    dtIni = TimeUtils.getInicioPeriodo(dtFim, TimeUtils.TipoPeriodo.MES);

                    //pesquisando a última venda em até 3 meses.
                    for (int i = 0; i < 3; i++) {
                        BackgroundProcess.getInstance().isCanceledProcess();

                        calculoMediaBcIcmsSTBean.setDtInicial(dtIni);
                        calculoMediaBcIcmsSTBean.setDtFinal(dtFim);

                        //Processando um ultimo tipo de pesquisa
                        buscarUltimaVendaProduto(calculoMediaBcIcmsSTBean);

                        //verificando se foi encontrado um valor de venda.
                        if (calculoMediaBcIcmsSTBean.getSomaValor().compareTo(BigDecimal.ZERO) > 0) {
                            //utilizando o valor da última venda
                            valorMedio = BigDecimalUtil.getRounded(calculoMediaBcIcmsSTBean.getSomaValor(),2);

                            //Utilizando a última venda
                            calculoMediaBcIcmsSTBean.setTipobusca(BigDecimal.valueOf(2));

                            inserirTGFSTMVPRO(calculoMediaBcIcmsSTBean, valorMedio);

                            inserirDocUtilizadosNaMediaBcSt(calculoMediaBcIcmsSTBean);

                            //como localizou um valor e inseriu no banco podemos finalizar o loop e não utilizar mais os outros passos.
                            break;
                        }//if da media do mes n ser zero
                        else
                        {
                            //definindo o medio como zero para poder entrar na busca por outros valores.
                            valorMedio = BigDecimal.ZERO;
                            // Moves the window one month further back for the next attempt, for up
                            // to three attempts.
                            dtFim = TimeUtils.dataAddDay(dtIni, -1);
                            dtIni = TimeUtils.getInicioPeriodo(dtFim, TimeUtils.TipoPeriodo.MES);
                        }
                    }//For da ultima pesquisa
                }//Fim da validação

                //Caso ainda n tenha um valor, faremos uma pesquisa por base ao preço de tabela.
                if(valorMedio.compareTo(BigDecimal.ZERO) == 0) {

                    // Looks up price table zero for the current time, not for the reference date.
                    ComercialUtils.PrecoTabela preco = ComercialUtils.obtemPrecoTabelaZero(calculoMediaBcIcmsSTBean.getCodProdEmProcessamento(),BigDecimal.ZERO, TimeUtils.getNow(), " ");

                    //Setando o valor da média como o valor de venda que esta na tabela 0
                    valorMedio = BigDecimalUtil.getValueOrZero(preco.getValorVenda());

                    if (valorMedio.compareTo(BigDecimal.ZERO) > 0) {
                        //Utilizando o preço de tabela
                        calculoMediaBcIcmsSTBean.setTipobusca(BigDecimal.valueOf(3));
                        inserirTGFSTMVPRO(calculoMediaBcIcmsSTBean, valorMedio);
                    }
                }

                //Caso ainda n tenha um valor, faremos uma ultima pesquisa por base ao preço de custo.
                if(valorMedio.compareTo(BigDecimal.ZERO) == 0) {
                    // Cost price is the last source. If it is also zero or missing, no row is
                    // inserted for this product.
                    valorMedio = BigDecimalUtil.getValueOrZero(ComercialUtils.obtemPrecoCusto("E", " ", BigDecimal.ONE, BigDecimal.ZERO, 
                            calculoMediaBcIcmsSTBean.getCodProdEmProcessamento()));

                    if (valorMedio.compareTo(BigDecimal.ZERO) > 0) {
                        //Utilizando o preço de custo
                        calculoMediaBcIcmsSTBean.setTipobusca(BigDecimal.valueOf(4));
                        inserirTGFSTMVPRO(calculoMediaBcIcmsSTBean, valorMedio);
                    }
                }

            }//While dos produtos-empresas

        }
        finally 
        {
            NativeSql.releaseResources(queProdutoEmpresa);
            JdbcUtils.closeResultSet(rsProdutoEmpresa);
        }
    }//processarProdutoEmpresa()

    /**
     * Insere o valor médio do produto de acordo com os parâmetros.
     */
    private void inserirTGFSTMVPRO(CalculoMediaBcIcmsSTBean calculoMediaBcIcmsSTBean, BigDecimal valorMedio) throws Exception {

        BackgroundProcess.getInstance().isCanceledProcess();
        NativeSql insereTGFSTMVPRO = null;

        try
        {
            insereTGFSTMVPRO = new NativeSql(jdbc, CalculoMediaBcIcmsStHelper.class, "insereTGFSTMVPRO.sql");
            insereTGFSTMVPRO.setNamedParameter("CODEMP", calculoMediaBcIcmsSTBean.getCodEmp());
            insereTGFSTMVPRO.setNamedParameter("REFERENCIA", calculoMediaBcIcmsSTBean.getDtRef());

            insereTGFSTMVPRO.setNamedParameter("CODPROD", calculoMediaBcIcmsSTBean.getCodProdEmProcessamento());
            insereTGFSTMVPRO.setNamedParameter("CODVOL", calculoMediaBcIcmsSTBean.getCodVol());
            insereTGFSTMVPRO.setNamedParameter("NROUNICO", calculoMediaBcIcmsSTBean.getNroUnico());
            insereTGFSTMVPRO.setNamedParameter("QTDMES", calculoMediaBcIcmsSTBean.getSomaQtde());
            insereTGFSTMVPRO.setNamedParameter("VLRMES", calculoMediaBcIcmsSTBean.getSomaValor());
            insereTGFSTMVPRO.setNamedParameter("VLRMEDIOMES", valorMedio);
            insereTGFSTMVPRO.setNamedParameter("TIPOBUSCA", calculoMediaBcIcmsSTBean.getTipobusca());

            insereTGFSTMVPRO.executeUpdate();
        }
        finally 
        {
            NativeSql.releaseResources(insereTGFSTMVPRO);
        }
    }//inserirTGFSTMVPRO

    /**
     * Records the period used by the last-sale search with one INSERT built from the bean's
     * current DtInicial and DtFinal. Call it only right after buscarUltimaVendaProduto has found a
     * value.
     */
    private void inserirDocUtilizadosNaMediaBcSt(CalculoMediaBcIcmsSTBean calculoMediaBcIcmsSTBean) throws Exception {
        BackgroundProcess.getInstance().isCanceledProcess();

        NativeSql queInsertUltimaVenda = null;

        try
        {
            queInsertUltimaVenda = new NativeSql(jdbc, CalculoMediaBcIcmsStHelper.class, "queInsertUltimaVenda.sql");
            queInsertUltimaVenda.setNamedParameter("CODEMP", calculoMediaBcIcmsSTBean.getCodEmp());
            queInsertUltimaVenda.setNamedParameter("REFERENCIA", calculoMediaBcIcmsSTBean.getDtRef());
            queInsertUltimaVenda.setNamedParameter("CODPROD", calculoMediaBcIcmsSTBean.getCodProdEmProcessamento());
            queInsertUltimaVenda.setNamedParameter("DTINI", calculoMediaBcIcmsSTBean.getDtInicial());
            queInsertUltimaVenda.setNamedParameter("DTFIM", calculoMediaBcIcmsSTBean.getDtFinal());
            // The SQL has dialect-specific sections that must be resolved before execution.
            tratarDialeto(queInsertUltimaVenda);
            queInsertUltimaVenda.executeUpdate();
        }
        finally 
        {
            NativeSql.releaseResources(queInsertUltimaVenda);
        }
    }//inserirDocUtilizadosNaMediaBcSt

    //adiciona ao lote de inserção a nota utilizada no cálculo da média
    private void inserirDocUtilizadosNaMediaBcSt(CalculoMediaBcIcmsSTBean calculoMediaBcIcmsSTBean, ResultSet rsetDocsUtilizados, NativeSql queInsertDocsUtilizados) throws Exception {
        BackgroundProcess.getInstance().isCanceledProcess();

        queInsertDocsUtilizados.setNamedParameter("CODEMP", calculoMediaBcIcmsSTBean.getCodEmp());
        queInsertDocsUtilizados.setNamedParameter("REFERENCIA", calculoMediaBcIcmsSTBean.getDtRef());
        queInsertDocsUtilizados.setNamedParameter("CODPROD", calculoMediaBcIcmsSTBean.getCodProdEmProcessamento());
        queInsertDocsUtilizados.setNamedParameter("NUNOTA", rsetDocsUtilizados.getBigDecimal("NUNOTA"));
        queInsertDocsUtilizados.setNamedParameter("SEQUENCIA", rsetDocsUtilizados.getBigDecimal("SEQUENCIA"));
        queInsertDocsUtilizados.setNamedParameter("QTDNEG", rsetDocsUtilizados.getBigDecimal("QTDNEG"));
        queInsertDocsUtilizados.setNamedParameter("VLRTOT", rsetDocsUtilizados.getBigDecimal("VLRTOT"));
        queInsertDocsUtilizados.setNamedParameter("VLRDESC", rsetDocsUtilizados.getBigDecimal("VLRDESC"));
        queInsertDocsUtilizados.setNamedParameter("VLRLIQ", rsetDocsUtilizados.getBigDecimal("VLRLIQ"));
        queInsertDocsUtilizados.addBatch();
    }//inserirDocUtilizadosNaMediaBcSt


    /**
     * Reads the aggregated quantity and value of the current product for one month window and adds
     * them to the bean's sums. No row, or null columns, add zero.
     */
    private void processarProduto(CalculoMediaBcIcmsSTBean calculoMediaBcIcmsSTBean) throws Exception {
        BackgroundProcess.getInstance().isCanceledProcess();
        NativeSql queProcessarProduto = null;
        ResultSet rsProcessarProduto = null;

        try
        {
            //Fazendo a query das notas e calculando o valor médio delas
            //EX: SE o item 1 tiver 2 notas para agrupar a média do item será a soma do total de todas as notas sob a divisão da quantidade total destas notas.

            queProcessarProduto = new NativeSql(jdbc, CalculoMediaBcIcmsStHelper.class, "queProcessarProduto.sql");
            queProcessarProduto.removeSQLBlock("NOTAS_UTILIZADAS");
            queProcessarProduto.removeSQLComment("PRODUTO_AGRUPADO");

            //Setando DataInicio e DataFinal referente ao mês avaliado no cálculo
            queProcessarProduto.setNamedParameter("DTINI", calculoMediaBcIcmsSTBean.getDtInicial());
            queProcessarProduto.setNamedParameter("DTFIM", calculoMediaBcIcmsSTBean.getDtFinal());

            queProcessarProduto.setNamedParameter("CODEMP", calculoMediaBcIcmsSTBean.getCodEmp() );
            queProcessarProduto.setNamedParameter("CODPROD", calculoMediaBcIcmsSTBean.getCodProdEmProcessamento());

            rsProcessarProduto = queProcessarProduto.executeQuery();

            if(rsProcessarProduto.next())
            {
                //acumulando a QTD e o VALOR
                calculoMediaBcIcmsSTBean.setSomaQtde(calculoMediaBcIcmsSTBean.getSomaQtde().add (BigDecimalUtil.getValueOrZero(rsProcessarProduto.getBigDecimal("QTDNEG"))));
                calculoMediaBcIcmsSTBean.setSomaValor(calculoMediaBcIcmsSTBean.getSomaValor().add (BigDecimalUtil.getValueOrZero(rsProcessarProduto.getBigDecimal("VALOR"))));
            }
        }
        finally 
        {
            NativeSql.releaseResources(queProcessarProduto);
            JdbcUtils.closeResultSet(rsProcessarProduto);
        }
    }//processarProduto()

    /**
     * Adds the quantity and value of the single row returned for the window to the bean's sums. No
     * row leaves them unchanged.
     */
    public void buscarUltimaVendaProduto(CalculoMediaBcIcmsSTBean calculoMediaBcIcmsSTBean) throws Exception {
        BackgroundProcess.getInstance().isCanceledProcess();
        NativeSql queUltimaVendaProduto = null;
        ResultSet rsUltimaVendaProduto = null;

        try
        {
            //Busca o último preço de venda do produto.
            queUltimaVendaProduto = new NativeSql(jdbc, CalculoMediaBcIcmsStHelper.class, "queUltimaVendaProduto.sql");

            //Setando DataInicio e DataFinal para fins de contigência a pesquisa será feita baseada nos meses.
            queUltimaVendaProduto.setNamedParameter("DTINI", calculoMediaBcIcmsSTBean.getDtInicial());
            queUltimaVendaProduto.setNamedParameter("DTFIM", calculoMediaBcIcmsSTBean.getDtFinal());

            queUltimaVendaProduto.setNamedParameter("CODEMP", calculoMediaBcIcmsSTBean.getCodEmp());
            queUltimaVendaProduto.setNamedParameter("CODPROD", calculoMediaBcIcmsSTBean.getCodProdEmProcessamento());

            tratarDialeto(queUltimaVendaProduto);

            rsUltimaVendaProduto = queUltimaVendaProduto.executeQuery();

            if(rsUltimaVendaProduto.next())
            {
                //acumulando o a Qtd e o Valor
                calculoMediaBcIcmsSTBean.setSomaQtde(calculoMediaBcIcmsSTBean.getSomaQtde().add (BigDecimalUtil.getValueOrZero(rsUltimaVendaProduto.getBigDecimal("QTDNEG"))));
                calculoMediaBcIcmsSTBean.setSomaValor(calculoMediaBcIcmsSTBean.getSomaValor().add (BigDecimalUtil.getValueOrZero(rsUltimaVendaProduto.getBigDecimal("VALOR"))));
            }
        }
        finally 
        {
            NativeSql.releaseResources(queUltimaVendaProduto);
            JdbcUtils.closeResultSet(rsUltimaVendaProduto);
        }
    }//buscarUltimaVendaProduto()


    /**
     * Dialect code 0 enables the ORACLE sections and drops the SQL_SERVER ones. Any other code
     * does the reverse.
     */
    private void tratarDialeto(NativeSql query) throws Exception {
        if (0 == this.jdbc.getDialect()) {
            query.removeSQLComment("ORACLE");
            query.removeSQLBlock("SQL_SERVER");
        } else {
            query.removeSQLComment("SQL_SERVER");
            query.removeSQLBlock("ORACLE");
        }
    }

    //retorna a configuracao da base de dados para atribuir ao campo CONFIG
    public String resolveConfigTelaJson(CalculoMediaBcIcmsSTBean calculoMediaBcIcmsSTBean)throws Exception
    {
        ConfigTGFSTMVBean configTela;
        BackgroundProcess.getInstance().isCanceledProcess();
        NativeSql queTGFSTMV = null;
        ResultSet rsTGFSTMV = null;
        configTela = new ConfigTGFSTMVBean();
        try
        {
            queTGFSTMV = new NativeSql(jdbc, CalculoMediaBcIcmsStHelper.class, "queTGFSTMV.sql");
            queTGFSTMV.setNamedParameter("NROUNICO", calculoMediaBcIcmsSTBean.getNroUnico());

            rsTGFSTMV = queTGFSTMV.executeQuery();
            if (rsTGFSTMV.next())
            {
                configTela.setNroUnico(rsTGFSTMV.getBigDecimal("NROUNICO"));
                configTela.setDhAlter(rsTGFSTMV.getTimestamp("DHALTER"));
                configTela.setAtivo(rsTGFSTMV.getString("ATIVO"));
                configTela.setExecAut(rsTGFSTMV.getString("EXECAUT"));

                configTela.setLisProdExc(rsTGFSTMV.getString("LISPRODEXC"));

                configTela.setSubstCompVend(rsTGFSTMV.getString("SUBSTCOMPVEND"));
                configTela.setSubstVenda(rsTGFSTMV.getString("SUBSTVENDA"));
                configTela.setSubstCompra(rsTGFSTMV.getString("SUBSTCOMPRA"));

                configTela.setCodUsuario(rsTGFSTMV.getBigDecimal("CODUSU"));
            }

        }
        finally 
        {
            NativeSql.releaseResources(queTGFSTMV);
            JdbcUtils.closeResultSet(rsTGFSTMV);
        }

        Gson gson = new Gson();
        String json = gson.toJson(configTela);

        return json;

    }//resolveConfigTelaJson()


    //registrar a ocorrencia do calculo media bcicms st no historico
    private void gravarHistoricoDoProcessamento(CalculoMediaBcIcmsSTBean calculoMediaBcIcmsSTBean) throws Exception {
        BackgroundProcess.getInstance().isCanceledProcess();

        NativeSql insereTGFSTMVH = null; 

        // Resolved before the insert statement is created, so a failure here leaves nothing to
        // release.
        String configTelaJson = resolveConfigTelaJson(calculoMediaBcIcmsSTBean);
        try
        {
            insereTGFSTMVH = new NativeSql(jdbc, CalculoMediaBcIcmsStHelper.class, "insereTGFSTMVH.sql");

            insereTGFSTMVH.setNamedParameter("CODEMP", calculoMediaBcIcmsSTBean.getCodEmp());

            insereTGFSTMVH.setNamedParameter("REFERENCIA", calculoMediaBcIcmsSTBean.getDtRef());
            insereTGFSTMVH.setNamedParameter("NROUNICO", calculoMediaBcIcmsSTBean.getNroUnico());
            insereTGFSTMVH.setNamedParameter("DHPROCESS", TimeUtils.getNow());
            insereTGFSTMVH.setNamedParameter("CONFIG", configTelaJson);
            // EhJob is stored as the AUTOMATICO flag, so the history shows whether a job or a user
            // ran the calculation.
            insereTGFSTMVH.setNamedParameter("AUTOMATICO", calculoMediaBcIcmsSTBean.getEhJob());

            insereTGFSTMVH.setNamedParameter("CODUSU", calculoMediaBcIcmsSTBean.getCodUsuario());

            insereTGFSTMVH.executeUpdate();
        }
        finally 
        {
            NativeSql.releaseResources(insereTGFSTMVH);
        }

    }//gravarHistoricoDoProcessamento()

}//CalculoMediaBcIcmsStHelper
