/*
 * Computes tax values for one quick-sale item by building a transient invoice header and item from
 * the quick-sale records, running the shared tax helper on them inside an autonomous fake
 * transaction, and copying the item tax fields back. When the header lacks required keys, or the
 * operation type's CALCICMS is neither "D" nor "C", the tax fields on both header and item are
 * zeroed instead. ISS, INSS and IRF receive their input through session properties: an in-memory
 * entity list for ISS, and proxied ResultSets built from computed maps for INSS and IRF. All three
 * properties are cleared after each run.
 */
package br.com.meldaria.mgecomercial.model.facades.helpper.centralvendarapida;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.EntityPrimaryKey;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.comercial.impostos.ImpostosHelpper;
import br.com.meldaria.modelcore.dwfdata.vo.ItemNotaVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.FinalWrapper;
import com.meldaria.util.StringUtils;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.ejb.EJBException;
import javax.ejb.EJBLocalHome;
import javax.ejb.EJBLocalObject;
import javax.ejb.RemoveException;

public class ImpostosCVRHelper {
    /**
     * Comma-separated field lists zeroed by clearImpostos; the item list is also the exact set of
     * fields copied back from the computed invoice item.
     */
    private final static String IMPOSTOS_ITEM = "IDALIQICMS,ALIQICMS,ALIQIPI,ALIQISS,BASEICMS,VLRICMS,BASEIPI,VLRIPI,BASESUBSTIT,VLRSUBST,BASEISS,VLRISS";
    private final static String IMPOSTOS_CABECALHO = "ALIQIRF,BASEICMS,VLRICMS,BASEIPI,VLRIPI,BASEIRF,VLRIRF,BASEINSS,VLRINSS,BASEISS,VLRISS,BASESUBSTIT,VLRSUBST";

    /**
     * Convenience overload; the header is then loaded from the item's NUCVR key.
     */
    public static void calcularImpostosItem(DynamicVO itemVRVO) throws Exception {
        calcularImpostosItem(null,itemVRVO);
    }

    public static void calcularImpostosItem(DynamicVO cabVRVO,DynamicVO itemVRVO) throws Exception{
        EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

        // When no header is passed, it is looked up as CabecalhoVendaRapida by the item's NUCVR.
        if (cabVRVO==null){
            cabVRVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoVendaRapida", new Object[]{itemVRVO.asBigDecimal("NUCVR")});
        }

        // Without operation type, company, partner and sale type there is nothing to calculate
        // with, so both records get zeroed tax fields and the method returns early.
        if (!isCalcularImpostos(cabVRVO)){
            clearImpostos(cabVRVO, IMPOSTOS_CABECALHO);
            clearImpostos(itemVRVO, IMPOSTOS_ITEM);
            return;
        }

        DynamicVO topVO = CentralVendaRapidaHelper.getTipoOperVO(cabVRVO);

        // Only CALCICMS values "D" or "C" proceed; any other value, including null, clears the
        // taxes the same way.
        if (!"D".equals(topVO.asString("CALCICMS")) && !"C".equals(topVO.asString("CALCICMS"))){
            clearImpostos(cabVRVO, IMPOSTOS_CABECALHO);
            clearImpostos(itemVRVO, IMPOSTOS_ITEM);
            return;
        }

        // cabVRVO is reassigned above, so it is not effectively final and cannot be captured by
        // the anonymous class directly; the wrappers carry both records into the transaction body.
        FinalWrapper<DynamicVO> cabWrapper = new FinalWrapper<>(cabVRVO);
        FinalWrapper<DynamicVO> itemWrapper = new FinalWrapper<>(itemVRVO);

        // The generated invoice header and item are returned in a ResumoImostos so the item's
        // results can be used after the transaction body ends.
        ResumoImostos resumoImpostos = (ResumoImostos) JapeSession.execWithAutonomousFakeTX(new JapeSession.NewTXBody() {
            @Override
            public Object run() throws Exception {
                JdbcWrapper jdbc = null;
                ResumoImostos resumo = new ResumoImostos();

                try {
                    jdbc = dwfFacade.getJdbcWrapper();
                    jdbc.openSession();

                    DynamicVO parcVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Parceiro", new Object[]{cabWrapper.getWrapperReference().asBigDecimal("CODPARC")});
                    DynamicVO prodVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[]{itemWrapper.getWrapperReference().asBigDecimal("CODPROD")});

                    // The generated invoice header supplies NUNOTA, which links the item and every
                    // later ISS, INSS and IRF call.
                    DynamicVO cabNotaVO = CentralVendaRapidaHelper.gerarCabNotaVO(dwfFacade,jdbc,cabWrapper.getWrapperReference());
                    BigDecimal nuNota = cabNotaVO.asBigDecimal("NUNOTA");

                    DynamicVO itemNotaVO = CentralVendaRapidaHelper.createVObySource(dwfFacade,itemWrapper.getWrapperReference(),"ItemNota");
                    itemNotaVO.setProperty("NUNOTA",nuNota);

                    EntityDAO itemNotaDAO = dwfFacade.getDAOInstance("ItemNota");
                    // The ItemNota DAO populates the detached item VO before it is wrapped as
                    // ItemNotaVO for the helper.
                    itemNotaDAO.populateDeattachedValueObject(itemNotaVO,null,true,false);

                    ImpostosHelpper helper = new ImpostosHelpper();

                    helper.setAtualizaImpostos(false);
                    helper.setCalcularTudo(false);
                    helper.setGravarImpostosParaCalculoDinamico(true);

                    helper.calcularImpostosItem((ItemNotaVO) itemNotaVO.wrapInterface(ItemNotaVO.class),BigDecimal.ZERO);

                    // ISS runs only when the operation has TEMISS and the item's USOPROD is "S";
                    // the item is wrapped as an entity and stored as a one-element list under the
                    // iss session key before calcularISS is called.
                    if (topVO.asBoolean("TEMISS") && "S".equals(itemNotaVO.asString("USOPROD"))){
                        ItemNotaEntity entity = new ItemNotaEntity(itemNotaVO);
                        JapeSession.putProperty("mge.calculo.impostos.centralVR.iss", Arrays.asList(entity));
                        helper.calcularISS(nuNota);
                    }

                    // INSS needs both the product's TEMINSS and the partner's CALCINSS; the single
                    // computed row is exposed as a ResultSet stored under the inss session key.
                    if (prodVO.asBoolean("TEMINSS") && parcVO.asBoolean("CALCINSS")){
                        Collection<Map<String,Object>> data = Arrays.asList(buildMapINSS(itemNotaVO,prodVO));
                        ResultSetProxy proxy = new ResultSetProxy(data);
                        // The dynamic proxy implements only ResultSet, and ResultSetProxy answers
                        // each call on it.
                        ResultSet rs = (ResultSet) Proxy.newProxyInstance(Thread.currentThread().getContextClassLoader(), new Class[] { ResultSet.class }, proxy);
                        JapeSession.putProperty("mge.calculo.impostos.centralVR.inss", rs);
                        helper.calcularINSS(nuNota);
                    }

                    // IRF runs when the operation has TEMIRF and the partner's RETEMINSS flag is
                    // set; its row is published under the irf session key.
                    if (topVO.asBoolean("TEMIRF") && parcVO.asBoolean("RETEMINSS")){
                        Collection<Map<String,Object>> data = Arrays.asList(buildMapIRRF(itemNotaVO,prodVO,parcVO));
                        ResultSetProxy proxy = new ResultSetProxy(data);
                        ResultSet rs = (ResultSet) Proxy.newProxyInstance(Thread.currentThread().getContextClassLoader(), new Class[] { ResultSet.class }, proxy);
                        JapeSession.putProperty("mge.calculo.impostos.centralVR.irf", rs);
                        helper.calcularIRF(nuNota);
                    }

                    resumo.cabNotaVO = cabNotaVO;
                    resumo.itemNotaVO = itemNotaVO;

                } finally {
                    // Runs even when a calculation throws, so the JDBC session is closed and none
                    // of this item's inputs stay in the session properties for a later call.
                    JdbcWrapper.closeSession(jdbc);

                    JapeSession.putProperty("mge.calculo.impostos.centralVR.iss", null);
                    JapeSession.putProperty("mge.calculo.impostos.centralVR.inss", null);
                    JapeSession.putProperty("mge.calculo.impostos.centralVR.irf", null);

                }

                return resumo;
            }
        });

        // Only the IMPOSTOS_ITEM fields go back to the caller's item; the generated header is not
        // copied into cabVRVO.
        if (resumoImpostos!=null && resumoImpostos.itemNotaVO!=null){
            CentralVendaRapidaHelper.transferDataVO(resumoImpostos.itemNotaVO,itemVRVO,IMPOSTOS_ITEM);
        }
    }

    /**
     * Sets each listed field to zero when the VO has it; blank segments are skipped, so "A,,B"
     * zeroes only A and B. A null VO or list does nothing.
     */
    private static void clearImpostos(DynamicVO vo, String fieldsClear) throws Exception {
        if (vo==null || fieldsClear==null)
            return;

        for (String fieldName : fieldsClear.split(",")){
            fieldName = StringUtils.getEmptyAsNull(fieldName);

            if (fieldName!=null && vo.containsProperty(fieldName))
                vo.setProperty(fieldName,BigDecimal.ZERO);
        }
    }

    /**
     * True only when all four keys are non-null.
     */
    private static boolean isCalcularImpostos(DynamicVO cabVRVO) throws Exception {
        boolean calculaImpostos = cabVRVO.getProperty("CODTIPOPER")!=null;
        calculaImpostos = calculaImpostos && cabVRVO.getProperty("CODEMP")!=null;
        calculaImpostos = calculaImpostos && cabVRVO.getProperty("CODPARC")!=null;
        calculaImpostos = calculaImpostos && cabVRVO.getProperty("CODTIPVENDA")!=null;

        return calculaImpostos;
    }

    /**
     * Base is (VLRTOT - VLRDESC) reduced by REDBASEINSS percent, e.g. total 1000, discount 100,
     * reduction 20 gives 900 * 0.8 = 720, with 900 as the unreduced base. The arithmetic is done
     * in double before BigDecimal.valueOf, so results carry double rounding. Map keys are the
     * column names the proxied ResultSet returns.
     */
    private static Map<String,Object> buildMapINSS(DynamicVO itemVO,DynamicVO prodVO) throws Exception {
        Map<String,Object> result = new HashMap<>();

        double vlrTot = itemVO.asDouble("VLRTOT");
        double vlrDesc = itemVO.asDouble("VLRDESC");
        double redBaseInss = prodVO.asDouble("REDBASEINSS");

        BigDecimal baseINSS = BigDecimal.valueOf((vlrTot - vlrDesc) * (1 - (redBaseInss / 100)));
        BigDecimal baseINSSSemRed = BigDecimal.valueOf(vlrTot - vlrDesc);

        result.put("NUNOTA",itemVO.getProperty("NUNOTA"));
        result.put("ALIQINSS",prodVO.getProperty("PERCINSS"));
        result.put("TIPOINSSESPECIAL",prodVO.getProperty("TIPOINSSESPECIAL"));
        result.put("PERCINSSESPECIAL",prodVO.getProperty("PERCINSSESPECIAL"));
        result.put("BASEINSS",baseINSS);
        result.put("BASEINSSSEMRED",baseINSSSemRed);

        return result;
    }

    /**
     * When the partner's DESCONSIDESCBASE is set the discount is ignored: total 1000, discount
     * 100, REDBASEIRF 10 gives 1000 * 0.9 = 900 with the flag and 900 * 0.9 = 810 without it.
     */
    private static Map<String,Object> buildMapIRRF(DynamicVO itemVO,DynamicVO prodVO,DynamicVO parcVO) throws Exception {
        Map<String,Object> result = new HashMap<>();

        boolean descBase = parcVO.asBoolean("DESCONSIDESCBASE");

        double vlrTot = itemVO.asDouble("VLRTOT");
        double vlrDesc =  descBase?0:itemVO.asDouble("VLRDESC");
        double redBaseInss = prodVO.asDouble("REDBASEIRF");

        BigDecimal baseIRRF = BigDecimal.valueOf((vlrTot - vlrDesc) * (1 - (redBaseInss / 100)));

        result.put("NUNOTA",itemVO.getProperty("NUNOTA"));
        result.put("ALIQIRF",prodVO.getProperty("PERCIRF"));
        result.put("BASEIRF",baseIRRF);

        return result;
    }

    /**
     * Carries the generated invoice header and item out of the transaction body.
     */
    private static class ResumoImostos{
        DynamicVO cabNotaVO;
        DynamicVO itemNotaVO;
    }

    /** Simulates a ResultSet over in-memory rows, supporting only navigation and value getters by column name. */
    private static class ResultSetProxy implements InvocationHandler {
        /**
         * Getters must be called with a column name, because only args[0] is read and cast to
         * String.
         */
        private Collection<String> getters = Arrays.asList("getBigDecimal","getString","getTimestamp","getInt","getLong","getFloat","getDouble");

        private Collection<Map<String,Object>> rows;
        private Iterator<Map<String,Object>> iterator;
        private Map<String,Object> currentRow;

        /**
         * The iterator starts before the first row, like a freshly opened ResultSet.
         */
        ResultSetProxy(Collection<Map<String,Object>> rows){
            this.rows = rows;
            this.iterator = rows.iterator();
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            String methodName = method.getName();
            Object result = null;

            // Restarts iteration but leaves currentRow pointing at the last row that was read.
            if ("beforeFirst".equals(methodName)){
                this.iterator = rows.iterator();
            }else if ("next".equals(methodName)){
                // Returns whether a row was available; past the last row it returns false and
                // keeps the previous currentRow.
                result = iterator.hasNext();

                if (iterator.hasNext()){
                    this.currentRow = iterator.next();
                }
            }else if (isGetter(methodName)){
                // Calling a getter before any successful next raises the registered COM_E00818
                // error.
                if (this.currentRow==null)
                    throw (Exception) SKError.registry(TSLevel.ERROR,"COM_E00818",new Exception("Registro não foi posicionado corretamente (ImpostosItemVR.ResultSetProxy)."));

                String fieldName = (String) args[0];

                // A column absent from the row yields null; any method not handled above also
                // returns null.
                result = this.currentRow.get(fieldName);
            }

            return result;
        }

        private boolean isGetter(String methodName){
            return getters.contains(methodName);
        }

    }

    /**
     * Minimal PersistentLocalEntity over the in-memory item VO, used for the ISS input list. The
     * primary key is captured at construction, every getValueObject variant returns the same VO,
     * isValid is always true, and remove, makeActive and setValueObject do nothing.
     */
    private static class ItemNotaEntity implements PersistentLocalEntity{

        private DynamicVO itemNotaVO;
        private EntityPrimaryKey pk;

        ItemNotaEntity(DynamicVO itemNotaVO) throws Exception {
            this.itemNotaVO = itemNotaVO;
            this.pk = (EntityPrimaryKey) itemNotaVO.getPrimaryKey();
        }

        public EJBLocalHome getEJBLocalHome() throws EJBException {
            return null;
        }

        @Override
        public Object getPrimaryKey() throws EJBException {
            return this.pk;
        }

        public boolean isIdentical(EJBLocalObject o) throws EJBException {
            // Identity is decided by primary key equality; a null argument gives false.
            return o!=null && o.getPrimaryKey().equals(pk);
        }

        @Override
        public void remove() throws RemoveException, EJBException {
            return;
        }

        @Override
        public EntityVO getValueObject() throws PersistenceException {
            return (EntityVO) itemNotaVO;
        }

        public EntityVO getValueObject(String s) throws PersistenceException {
            return (EntityVO) itemNotaVO;
        }

        public EntityVO getValueObject(String s, int i) throws PersistenceException {
            return (EntityVO) itemNotaVO;
        }

        public boolean isValid() {
            return true;
        }

        public void makeActive() {
            return;
        }

        @Override
        public void setValueObject(EntityVO entityVO) throws PersistenceException {
            return;
        }
    }
}
