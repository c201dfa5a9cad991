/*
 * Computes partner credit limits from configured formulas, stores single manually supplied values,
 * and applies a chosen limit to a partner. calcularLimiteCredito walks every partner record in the
 * request. It evaluates each SQL or expression item of the partner's credit configuration into an
 * InformacaoCreditoParceiro row, then evaluates the group's limit formulas into a LimiteCredito
 * row, all stamped with one shared timestamp. CalculoCredito is registered with each formula
 * evaluator so expressions can read stored values by key through cred. Each service opens a Jape
 * session and a JDBC session and closes both in finally; on error it rolls back through the
 * context stored by setSessionContext.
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
import br.com.meldaria.modelcore.comercial.AvaliadorFormula;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.SPBeanUtils;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.ExceptionNavigator;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.Iterator;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Element;

public class CalculoLimiteCreditoSPBean
implements SessionBean
{
    /**
     * Stored by setSessionContext; every service's catch block passes it to
     * SPBeanUtils.throwExceptionRollingBack to roll back the work done so far.
     */
    protected SessionContext context;

    /**
     * Expects param/parceiro/records with one child per partner holding CODPARC, and answers with
     * qtdComAlteracao and qtdSemAlteracao on the body element. An exception for any partner rolls
     * back the whole batch, including partners already processed.
     */
    public void calcularLimiteCredito(ServiceContext ctx) throws Exception
    {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;

        // Partners whose calculated limit was applied to the Parceiro record versus partners whose
        // limit was only recorded.
        int contaCalculosEfetivados = 0;
        int contaCalculosNaoEfetivados = 0;


        try {
            hnd = JapeSession.open();
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfEntityFacade.getJdbcWrapper();
            jdbc.openSession();

            Element element = XMLUtils.getRequiredChild(ctx.getRequestBody(), "param");
            Element parceiro = element.getChild("parceiro");
            Element recordParc = parceiro.getChild("records");
            // One timestamp for the whole request, used as DTCALC on every row written. DTCALC is
            // part of the LimiteCredito key looked up in efetivaLimiteParceiro, and cred orders by
            // it to pick the newest value.
            Timestamp dataHoraAtual = TimeUtils.getNow();

            Iterator ite = recordParc.getChildren().iterator();


            while (ite.hasNext()) {
                Element elemRow = (Element)ite.next();
                BigDecimal codParc = XMLUtils.getContentChildAsBigDecimal(elemRow, "CODPARC");

                DynamicVO complementoParcVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("ComplementoParc", codParc);
                // One default VO per partner, reused for each item; both branches overwrite the
                // same eight properties before createEntity.
                DynamicVO infCreditoParceiroVO = (DynamicVO)dwfEntityFacade.getDefaultValueObjectInstance("InformacaoCreditoParceiro");

                FinderWrapper finder = new FinderWrapper("InformacaoNecessariaCalc", "this.CODCRED = ? ", complementoParcVO.asBigDecimal("CODCRED"));
                // Descending TIPO puts "S" items before "C" items. Items of any other type match
                // neither branch below and produce no row.
                finder.setOrderBy("this.TIPO DESC");

                Collection<DynamicVO> colInfCred = dwfEntityFacade.findByDynamicFinderAsVO(finder);


                for (DynamicVO infCalcCredVO : colInfCred) {
                    ResultSet rs;

                    // TIPO "S": the formula is a SQL query whose first column is the value
                    if ("S".equals(infCalcCredVO.asString("TIPO"))) {
                        // The stored SQL can use the named parameters :CODPARC and :DTCALC; only
                        // the first column of the first row is read.
                        NativeSql sql = new NativeSql(jdbc);
                        sql.appendSql(infCalcCredVO.asString("FORMULA"));
                        sql.setNamedParameter("CODPARC", codParc);
                        sql.setNamedParameter("DTCALC", dataHoraAtual);
                        rs = sql.executeQuery();

                        infCreditoParceiroVO.setProperty("CHAVE", infCalcCredVO.asString("CHAVE"));
                        infCreditoParceiroVO.setProperty("CODCRED", infCalcCredVO.asBigDecimal("CODCRED"));
                        infCreditoParceiroVO.setProperty("CODPARC", codParc);
                        infCreditoParceiroVO.setProperty("DIGITADO", "N");
                        infCreditoParceiroVO.setProperty("DTCALC", dataHoraAtual);
                        infCreditoParceiroVO.setProperty("FORMULA", infCalcCredVO.asString("FORMULA"));
                        infCreditoParceiroVO.setProperty("OBS", infCalcCredVO.asString("OBS"));

                        // A null column counts as zero and is rounded to the item's DECIMAIS
                        // places; a query returning no rows stores zero.
                        if (rs.next()) {
                            infCreditoParceiroVO.setProperty("VALOR", BigDecimalUtil.getRounded(BigDecimalUtil.getValueOrZero(rs.getBigDecimal(1)), infCalcCredVO.asInt("DECIMAIS")));
                        } else {
                            infCreditoParceiroVO.setProperty("VALOR", BigDecimalUtil.ZERO_VALUE);
                        }

                        dwfEntityFacade.createEntity("InformacaoCreditoParceiro", (EntityVO)infCreditoParceiroVO);

                        rs.close();
                        // Skips the "C" check, since an item has only one TIPO.
                        continue;
                    }
                    // TIPO "C": the formula is an expression evaluated with AvaliadorFormula
                    if ("C".equals(infCalcCredVO.asString("TIPO"))) {

                        // A fresh evaluator per item, with CalculoCredito bound to this
                        // configuration and partner, so cred calls inside the formula resolve this
                        // partner's stored values.
                        AvaliadorFormula avaliador = new AvaliadorFormula();
                        avaliador.registryAllInstanceFunctions();
                        avaliador.registryInstanceFunctions(new CalculoCredito(infCalcCredVO
                                .asBigDecimal("CODCRED"), codParc));
                        Object resultValue = null;
                        try {
                            resultValue = avaliador.avalia(infCalcCredVO.asString("FORMULA"));
                        } catch (Exception e) {
                            // Evaluation failures are rethrown as COM_E00602 naming the key and
                            // configuration. The outer catch then rolls back the whole request.
                            throw (Exception)SKError.registry(TSLevel.ERROR, "COM_E00602", new Exception(String.format("Erro ao calcular a expressão para a chave %s da configuração %s : " +
                            ExceptionNavigator.getFirstNotEmptyMessage(e),
                                            infCalcCredVO.asString("CHAVE"),
                                            infCalcCredVO.asBigDecimal("CODCRED")
                                    )));
                        }

                        if (resultValue == null) {
                            throw (Exception)SKError.registry(TSLevel.ERROR, "COM_E00603", new Exception(String.format("Resultado retornado pela execução da expressão da chave %s retornou um valor nulo.",
                                            new Object[] { infCalcCredVO.asString("CHAVE") })));
                        }




                        // The result is converted through its text, so the expression must yield a
                        // number or numeric text. Unlike the "S" branch, the value is stored
                        // unrounded.
                        BigDecimal value = new BigDecimal(resultValue.toString());

                        infCreditoParceiroVO.setProperty("CHAVE", infCalcCredVO.asString("CHAVE"));
                        infCreditoParceiroVO.setProperty("CODCRED", infCalcCredVO.asBigDecimal("CODCRED"));
                        infCreditoParceiroVO.setProperty("CODPARC", codParc);
                        infCreditoParceiroVO.setProperty("DIGITADO", "N");
                        infCreditoParceiroVO.setProperty("DTCALC", dataHoraAtual);
                        infCreditoParceiroVO.setProperty("FORMULA", infCalcCredVO.asString("FORMULA"));
                        infCreditoParceiroVO.setProperty("OBS", infCalcCredVO.asString("OBS"));
                        infCreditoParceiroVO.setProperty("VALOR", value);

                        dwfEntityFacade.createEntity("InformacaoCreditoParceiro", (EntityVO)infCreditoParceiroVO);
                    }
                }

                // The credit analysis group shares the partner's CODCRED and holds the overall
                // limit formula FORMULALC and the optional monthly formula FORMULALCM.
                DynamicVO analiseCreditoVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("GrupoAnaliseCredito", new Object[] {
                        complementoParcVO.asBigDecimal("CODCRED")
                });

                String formulaLc = analiseCreditoVO.asString("FORMULALC");
                String formulaLcm = analiseCreditoVO.asString("FORMULALCM");

                // A single evaluator serves both limit formulas, bound to the same configuration
                // and partner as the item expressions.
                AvaliadorFormula avaliador = new AvaliadorFormula();
                avaliador.registryAllInstanceFunctions();
                avaliador.registryInstanceFunctions(new CalculoCredito(complementoParcVO
                        .asBigDecimal("CODCRED"), codParc));
                BigDecimal limiteCredito = null;

                // The full-precision result is kept here; LIMCREDCALC and LIMCRED get it rounded
                // to two places.
                limiteCredito = new BigDecimal(avaliador.avalia(formulaLc).toString());

                DynamicVO limiteCreditoVO = (DynamicVO)dwfEntityFacade.getDefaultValueObjectInstance("LimiteCredito");

                BigDecimal limiteCreditoMensal = null;

                // Only null skips the monthly formula, and then the calculated monthly limit is
                // zero; otherwise the result is rounded to two places.
                if (formulaLcm != null) {
                    Object result = avaliador.avalia(formulaLcm).toString();

                    limiteCreditoMensal = BigDecimalUtil.getRounded(new BigDecimal(result.toString()), 2);
                    limiteCreditoVO.setProperty("LIMCREDMENSALCALC", limiteCreditoMensal);
                } else {

                    limiteCreditoVO.setProperty("LIMCREDMENSALCALC", BigDecimal.ZERO);
                }

                // The user id is written only when the limit is applied automatically below.
                BigDecimal codUsuLogado = AuthenticationInfo.getCurrent().getUserID();

                limiteCreditoVO.setProperty("CODPARC", codParc);
                limiteCreditoVO.setProperty("DTCALC", dataHoraAtual);
                limiteCreditoVO.setProperty("CODCRED", complementoParcVO.asBigDecimal("CODCRED"));
                limiteCreditoVO.setProperty("LIMCREDCALC", BigDecimalUtil.getRounded(limiteCredito, 2));

                // Partners with automatic credit limit get the calculated limit applied right away
                if ("S".equals(complementoParcVO.asString("LIMCREDAUTOM"))) {
                    limiteCreditoVO.setProperty("CODUSU", codUsuLogado);
                    limiteCreditoVO.setProperty("DTEFETIVACAO", dataHoraAtual);
                    limiteCreditoVO.setProperty("LIMCRED", BigDecimalUtil.getRounded(limiteCredito, 2));
                    // The applied monthly limit is the calculated one, already zero when
                    // FORMULALCM is absent.
                    limiteCreditoVO.setProperty("LIMCREDMENSAL", limiteCreditoVO.asBigDecimal("LIMCREDMENSALCALC"));

                    // The Parceiro entity is loaded and updated in place: DTALTER becomes the
                    // calculation time and both limits are copied from the new LimiteCredito
                    // values.
                    PersistentLocalEntity parceiroEntity = dwfEntityFacade.findEntityByPrimaryKey("Parceiro", codParc);
                    DynamicVO parceiroVO = (DynamicVO)parceiroEntity.getValueObject();

                    parceiroVO.setProperty("DTALTER", dataHoraAtual);
                    parceiroVO.setProperty("LIMCRED", BigDecimalUtil.getRounded(limiteCreditoVO.asBigDecimal("LIMCRED"), 2));
                    parceiroVO.setProperty("LIMCREDMENSAL", BigDecimalUtil.getRounded(limiteCreditoVO.asBigDecimal("LIMCREDMENSAL"), 2));

                    parceiroEntity.setValueObject((EntityVO)parceiroVO);

                    contaCalculosEfetivados++;
                }
                else {

                    // Such partners keep their current limits until efetivaLimiteParceiro applies
                    // the stored row.
                    contaCalculosNaoEfetivados++;
                }

                // The LimiteCredito row is created in both cases; when not applied it has no
                // CODUSU, DTEFETIVACAO, LIMCRED or LIMCREDMENSAL set here.
                dwfEntityFacade.createEntity("LimiteCredito", (EntityVO)limiteCreditoVO);
            }


            ctx.getBodyElement().setAttribute("qtdComAlteracao", String.valueOf(contaCalculosEfetivados));
            ctx.getBodyElement().setAttribute("qtdSemAlteracao", String.valueOf(contaCalculosNaoEfetivados));
        }
        catch (Exception e) {
            // Any failure, including formula errors, goes through the rollback helper, so no
            // partial rows survive.
            SPBeanUtils.throwExceptionRollingBack(e, this.context);
        }
        finally {

            // Runs on success and failure alike, closing the JDBC session before the Jape session
            // that was opened first.
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }
    }

    /**
     * Reads param/infCalculo and saves one value for one required item as an
     * InformacaoCreditoParceiro row for the partner. If no matching configuration item exists,
     * nothing is saved and no error is raised.
     */
    public void salvaValorManual(ServiceContext ctx) throws Exception
    {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;

        try {
            hnd = JapeSession.open();
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfEntityFacade.getJdbcWrapper();
            jdbc.openSession();
            Timestamp dataHoraAtual = TimeUtils.getNow();

            Element element = XMLUtils.getRequiredChild(ctx.getRequestBody(), "param");
            Element infCalculo = element.getChild("infCalculo");

            BigDecimal codCred = XMLUtils.getContentChildAsBigDecimal(infCalculo, "CODCRED");
            BigDecimal codInfCred = XMLUtils.getContentChildAsBigDecimal(infCalculo, "CODINFCRED");
            BigDecimal codGrupoCred = XMLUtils.getContentChildAsBigDecimal(infCalculo, "CODGRUPOCRED");
            BigDecimal codParc = XMLUtils.getContentChildAsBigDecimal(infCalculo, "CODPARC");
            BigDecimal valor = XMLUtils.getContentChildAsBigDecimal(infCalculo, "VALOR");
            String lista = XMLUtils.getContentChildAsString(infCalculo, "LISTA");

            // The item is identified by configuration, item code and group together; when several
            // match, only the first returned is used.
            FinderWrapper finder = new FinderWrapper("InformacaoNecessariaCalc", "this.CODCRED = ? AND this.CODINFCRED = ? AND this.CODGRUPOCRED = ?", new Object[] { codCred, codInfCred, codGrupoCred });

            Collection calc = dwfEntityFacade.findByDynamicFinder(finder);

            if (!(calc.isEmpty())) {
                PersistentLocalEntity infoEntity = (PersistentLocalEntity)calc.iterator().next();
                DynamicVO infCalculoCredVO = (DynamicVO)infoEntity.getValueObject();
                DynamicVO infCreditoParceiroVO = (DynamicVO)dwfEntityFacade.getDefaultValueObjectInstance("InformacaoCreditoParceiro");

                infCreditoParceiroVO.setProperty("CHAVE", infCalculoCredVO.asString("CHAVE"));
                infCreditoParceiroVO.setProperty("CODCRED", infCalculoCredVO.asBigDecimal("CODCRED"));
                infCreditoParceiroVO.setProperty("CODPARC", codParc);
                infCreditoParceiroVO.setProperty("DIGITADO", "N");
                infCreditoParceiroVO.setProperty("DTCALC", dataHoraAtual);
                // FORMULA is set only in the list case below; otherwise it keeps whatever the
                // default VO holds.
                infCreditoParceiroVO.setProperty("OBS", infCalculoCredVO.asString("OBS"));

                // A list selection is stored in FORMULA with a zero value
                if (StringUtils.getEmptyAsNull(lista) != null) {
                    infCreditoParceiroVO.setProperty("FORMULA", lista);
                    infCreditoParceiroVO.setProperty("VALOR", BigDecimal.ZERO);
                } else {

                    // A numeric value is rounded to the item's DECIMAIS places; a missing VALOR is
                    // stored as zero.
                    infCreditoParceiroVO.setProperty("VALOR", (valor == null) ? BigDecimal.ZERO : BigDecimalUtil.getRounded(valor, infCalculoCredVO.asInt("DECIMAIS")));
                }

                dwfEntityFacade.createEntity("InformacaoCreditoParceiro", (EntityVO)infCreditoParceiroVO);
            }
        } catch (Exception e) {
            SPBeanUtils.throwExceptionRollingBack(e, this.context);
        } finally {
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }
    }

    /**
     * Applies an existing LimiteCredito row, identified by partner, calculation time and
     * configuration from param/limParc, to the partner. Explicit LIMCRED and LIMCREDMENSAL from
     * the request override the calculated values.
     */
    public void efetivaLimiteParceiro(ServiceContext ctx) throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        try {
            hnd = JapeSession.open();
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfEntityFacade.getJdbcWrapper();
            jdbc.openSession();

            Timestamp dataHoraAtual = TimeUtils.getNow();
            BigDecimal codUsuLogado = AuthenticationInfo.getCurrent().getUserID();

            Element element = XMLUtils.getRequiredChild(ctx.getRequestBody(), "param");
            Element limParc = element.getChild("limParc");

            BigDecimal codCred = XMLUtils.getContentChildAsBigDecimal(limParc, "CODCRED");
            BigDecimal codParc = XMLUtils.getContentChildAsBigDecimal(limParc, "CODPARC");
            BigDecimal limCred = XMLUtils.getContentChildAsBigDecimal(limParc, "LIMCRED");
            BigDecimal limCredMensal = XMLUtils.getContentChildAsBigDecimal(limParc, "LIMCREDMENSAL");

            Timestamp dtEfetivacao = XMLUtils.getContentChildAsTimeStamp(limParc, "DTEFETIVACAO");

            Timestamp dtCalc = XMLUtils.getContentChildAsTimeStamp(limParc, "DTCALC");

            // Any DTEFETIVACAO in the request is rejected with COM_E00604 before any lookup, so a
            // row is only applied when the caller sends it without one.
            if (dtEfetivacao != null) {
                throw (Exception)SKError.registry(TSLevel.ERROR, "COM_E00604", new Exception(String.format("Limite só pode ser efetivado no último cálculo.", new Object[0])));
            }

            // If CODPARC, CODCRED or DTCALC is missing, the method returns without changing
            // anything or raising an error.
            if ((codParc != null) && (codCred != null) && (dtCalc != null)) {
                // Key order is partner, calculation timestamp, configuration, matching the fields
                // written by calcularLimiteCredito.
                PersistentLocalEntity limiteCreditoEntity = dwfEntityFacade.findEntityByPrimaryKey("LimiteCredito", new Object[] {codParc, dtCalc, codCred });
                DynamicVO limiteCreditoVO = (DynamicVO)limiteCreditoEntity.getValueObject();

                limiteCreditoVO.setProperty("CODUSU", codUsuLogado);
                limiteCreditoVO.setProperty("DTEFETIVACAO", dataHoraAtual);

                // Without LIMCRED, both limits fall back to the calculated values: no
                // LIMCREDMENSAL and LIMCREDMENSALCALC 800 gives 800.00. With LIMCRED, the monthly
                // limit is the sent value or zero, never the calculated one: LIMCRED 5000 alone
                // gives a monthly limit of 0.
                if (limCred == null) {
                    limiteCreditoVO.setProperty("LIMCRED", BigDecimalUtil.getRounded(limiteCreditoVO.asBigDecimal("LIMCREDCALC"), 2));
                    limiteCreditoVO.setProperty("LIMCREDMENSAL", (limCredMensal == null) ? BigDecimalUtil.getRounded(limiteCreditoVO.asBigDecimal("LIMCREDMENSALCALC"), 2) : BigDecimalUtil.getRounded(limCredMensal, 2));
                }
                else {
                    limiteCreditoVO.setProperty("LIMCRED", BigDecimalUtil.getRounded(limCred, 2));
                    limiteCreditoVO.setProperty("LIMCREDMENSAL", (limCredMensal == null) ? BigDecimal.ZERO : BigDecimalUtil.getRounded(limCredMensal, 2));
                }

                limiteCreditoEntity.setValueObject((EntityVO)limiteCreditoVO);

                PersistentLocalEntity parceiroEntity = dwfEntityFacade.findEntityByPrimaryKey("Parceiro", codParc);
                DynamicVO parceiroVO = (DynamicVO)parceiroEntity.getValueObject();

                parceiroVO.setProperty("CODUSU", codUsuLogado);
                parceiroVO.setProperty("DTALTER", dataHoraAtual);
                // setScale(2) without a rounding mode only succeeds because both values were
                // rounded to two places just above.
                parceiroVO.setProperty("LIMCRED", limiteCreditoVO.asBigDecimal("LIMCRED").setScale(2));
                parceiroVO.setProperty("LIMCREDMENSAL", limiteCreditoVO.asBigDecimal("LIMCREDMENSAL").setScale(2));

                parceiroEntity.setValueObject((EntityVO)parceiroVO);
            }
        } catch (Exception e) {
            // Same rollback path as the other services, through the protected helper.
            throwExceptionRollingBack(e);
        } finally {
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }
    }

    /**
     * Delegates context setup for a service call to SPBeanUtils.
     */
    protected void setupContext(ServiceContext ctx) throws Exception {
        SPBeanUtils.setupContext(ctx);
    }

    /**
     * Rolls back using the stored session context and rethrows, as the other services do directly.
     */
    protected void throwExceptionRollingBack(Throwable e)
            throws MGEModelException
    {
        SPBeanUtils.throwExceptionRollingBack(e, this.context);
    }

    /**
     * Container callback; the stored context is what rollback relies on.
     */
    @Override
    public void setSessionContext(SessionContext ctx)
            throws EJBException, RemoteException
    {
        this.context = ctx;
    }

    /**
     * No state beyond the context is held, so activation, passivation and removal do nothing.
     */
    public void ejbActivate() throws EJBException, RemoteException
    {
    }

    public void ejbPassivate() throws EJBException, RemoteException
    {
    }

    public void ejbRemove() throws EJBException, RemoteException
    {
    }

    /**
     * Function object registered with AvaliadorFormula; it binds one credit configuration and one
     * partner so cred can be called with only a key.
     */
    public static class CalculoCredito {
        private BigDecimal codCred;
        private BigDecimal codParc;

        public CalculoCredito(BigDecimal codCred, BigDecimal codParc) {
            this.codCred = codCred;
            this.codParc = codParc;
        }

        /**
         * Returns the newest stored value for the key: the FORMULA text for list-type keys,
         * otherwise VALOR, or zero when nothing is stored. Each call opens its own JDBC session
         * and closes it in finally.
         */
        public Object cred(String chave) throws Exception {
            JdbcWrapper jdbc = null;

            Object resultValue = null;
            try {
                EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
                jdbc = dwfEntityFacade.getJdbcWrapper();
                jdbc.openSession();

                FinderWrapper finder = new FinderWrapper("InformacaoCreditoParceiro", "this.CODCRED = ? AND this.CHAVE = ? AND this.CODPARC = ? ", new Object[] { this.codCred, chave, this.codParc });

                // Newest calculation first, so only the most recent row for this key is used.
                finder.setOrderBy("this.DTCALC DESC");

                Collection informacoes = dwfEntityFacade.findByDynamicFinderAsVO(finder);


                if (!(informacoes.isEmpty())) {
                    DynamicVO infoCreditoVO = (DynamicVO)informacoes.iterator().next();


                    // Keys of type "L" (list) return the stored text instead of the numeric value
                    NativeSql sql = new NativeSql(jdbc);
                    sql.appendSql(" SELECT * FROM TGCINF ");
                    sql.appendSql(" WHERE TGCINF.TIPO = 'L' ");
                    sql.appendSql("   AND TGCINF.CODCRED = :CODCRED ");
                    sql.appendSql("   AND TGCINF.CHAVE = :CHAVE ");
                    sql.setNamedParameter("CODCRED", this.codCred);
                    sql.setNamedParameter("CHAVE", chave);

                    ResultSet rs = sql.executeQuery();

                    // Any matching list-type definition makes the stored FORMULA text the result,
                    // even though VALOR is also present.
                    if (rs.next()) {
                        resultValue = infoCreditoVO.asString("FORMULA");
                    } else {
                        resultValue = infoCreditoVO.asBigDecimal("VALOR");
                    }

                    rs.close();
                } else {
                    // A key never stored evaluates as zero, so formulas referencing it still
                    // produce a number.
                    resultValue = BigDecimal.ZERO;
                }
            } finally {
                JdbcWrapper.closeSession(jdbc);
            }

            return resultValue;
        }
    }
}
