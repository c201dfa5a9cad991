-- Notes by the note's seller (VEN), with the partner's seller (VENPARC) and assessor (VENASS), for CalculoComissaoListener.
-- The listener adds its filters after the last condition and the criteria's tables before the outer query's condition list.
SELECT CAB.NUNOTA, CAB.NUMNOTA, CAB.CODEMP, CAB.DTNEG, CAB.CODPARC, PAR.NOMEPARC, CAB.CODVEND, VEN.APELIDO, VEN.CODGER,
       CAB.VLRNOTA, VEN.COMVENDA AS COMISSAO, VEN.COMGER, ${tipo.movimento}
FROM TGFCAB CAB
INNER JOIN TGFVEN VEN ON (VEN.CODVEND = CAB.CODVEND)
INNER JOIN TGFPAR PAR ON (PAR.CODPARC = CAB.CODPARC)
LEFT JOIN TGFVEN VENPARC ON (VENPARC.CODVEND = PAR.CODVEND)
LEFT JOIN TGFVEN VENASS ON (VENASS.CODVEND = PAR.CODASSESSOR)
WHERE 1 = 1
