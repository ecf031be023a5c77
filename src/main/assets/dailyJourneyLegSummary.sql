select count(*) as n,
cast(total(duration) as integer) as totalSeconds,
total(distance) * {distanceConversionFactor} as distance,
count(case when distanceRate > 0 or timeRate > 0 then 1 end) as nChargeable,
count(case when distanceRate > 0 then 1 end) as nChargeableDistance,
count(case when timeRate > 0 then 1 end) as nChargeableTime,
total(case when distanceRate > 0 then distance end) * {distanceConversionFactor} as chargeableDistance,
cast(total(case when timeRate > 0 then duration end) as integer) as chargeableTime,
total(distance * distanceRate) * {distanceConversionFactor} as distanceCharge,
total(duration * timeRate) / 3600.0 as timeCharge
from (
 select cast(strftime('%s', e.dateTime) as integer) - cast(strftime('%s', s.dateTime) as integer) as duration,
 ifnull(cast(l.distance as real), 0) as distance,
 ifnull(cast(dr.sndValue as real), 0) as distanceRate,
 ifnull(cast(tr.sndValue as real), 0) as timeRate
 from {prefix}JourneyLeg l
 join {prefix}PositionRecord s on s.id = l.startPosRecId
 join {prefix}PositionRecord e on e.id = l.endPosRecId
 left join {prefix}JourneyLegAttributePair dr on dr.journeyLegId = l.id and dr.name = 'distanceRate'
 left join {prefix}JourneyLegAttributePair tr on tr.journeyLegId = l.id and tr.name = 'timeRate'
 where date(s.dateTime, 'localtime') = '{date}'
)
