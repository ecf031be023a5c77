select u.positionId, c.latitude, c.longitude
from (
 select r.positionId as positionId, r.dateTime as dateTime
 from {prefix}JourneyLeg l
 join {prefix}PositionRecord r on r.id = l.startPosRecId or r.id = l.endPosRecId
 union
 select r.positionId, r.dateTime
 from {prefix}JourneyStop p
 join {prefix}PositionRecord r on r.id = p.startPosRecId or r.id = p.endPosRecId
 union
 select rp.positionId, x.dateTime
 from {prefix}ExpenseRecordPosition rp
 join {prefix}ExpenseRecord x on x.id = rp.expenseRecId
) u
join {prefix}LatLongCoords c on c.pointId = u.positionId
where u.positionId not in (select positionId from {prefix}PositionTag)
group by u.positionId
order by max(u.dateTime) desc, u.positionId desc
limit {limit}
